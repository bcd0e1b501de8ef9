package vellavex.commonresources.services; public class IDialogService { } // TMPSKEL
