package loadable;

/** Loaded from a jar by the class loader tests. */
public class Second {
}
