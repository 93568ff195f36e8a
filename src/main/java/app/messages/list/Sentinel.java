package app.messages.list;

// Used in ImageLoader
public final class Sentinel {
    public static final Sentinel INSTANCE = new Sentinel();
    private Sentinel() {}
}
