package vi.collections.concurrent; public class DirtyReadHashMap { } // TMPSKEL
