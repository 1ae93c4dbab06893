package androidx.lifecycle.runtime;

public final class R {
    /**
     * Public, non-final static field, so any code can reassign the value every reader sees.
     */
    public abstract static class id
    {
        public static int view_tree_lifecycle_owner = 2131296465;
    }
}
