package vi.collections.concurrent; public class DirtyIteratingHashSet { } // TMPSKEL
