/*
 * Marker annotation without members; default retention keeps it out of runtime reflection.
 */
package talveno.minecraft.core;

public @interface PublicApi {
}
