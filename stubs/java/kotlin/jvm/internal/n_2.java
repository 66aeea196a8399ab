/*
 * Stand-in for the holder of the photo picker's selection limit that CallbackDispatcher reads
 * (a machine-made class of the camera library, served nowhere): only its field.
 */
package kotlin.jvm.internal;

public class n_2 {
    /** The most items the picker returns; 0 or less means no limit. */
    public int b;
}
