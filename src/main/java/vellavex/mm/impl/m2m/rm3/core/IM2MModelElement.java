package vellavex.mm.impl.m2m.rm3.core;

/**
 * An element of a model, whatever repository holds it.
 */
public interface IM2MModelElement {
}
