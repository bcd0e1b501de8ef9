package vi.collections.concurrent; public class IdentityDirtyReadHashMap { } // TMPSKEL
