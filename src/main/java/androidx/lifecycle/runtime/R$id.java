package androidx.lifecycle.runtime;

/**
 * Public, non-final static field, so any code can reassign the value every reader sees.
 */
public abstract class R$id
{
    public static int view_tree_lifecycle_owner = 2131296465;
}
