package vi.info.service; public class InfoServiceFactory { } // TMPSKEL
