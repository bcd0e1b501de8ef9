package vi.info.service; public class IInfoModelFactory { } // TMPSKEL
