package cn.briratia.yishenghome;

// Holds the last state the storage committed, so a failed commit never shows through read().
final class CommittedSnapshot {
    interface Storage {
        String load();

        boolean commit(String state);
    }

    private final Storage storage;
    private boolean loaded;
    private String state;

    CommittedSnapshot(Storage storage) {
        this.storage = storage;
    }

    String read() {
        if (!loaded) {
            state = storage.load();
            loaded = true;
        }
        return state;
    }

    boolean write(String state) {
        if (!storage.commit(state)) return false;
        this.state = state;
        loaded = true;
        return true;
    }
}
