package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;

/**
 * Provider for IMDFXMIReaderHandler extensions 
 */
public interface IMDFXMIReaderHandlerProvider {
   
   /**
    * Creates the reader handler.
    * @param aBridge the bridge filled while reading the header 
    * @return the handler instance
    */
   public IMDFXMIReaderHandler create(IMDFModelBridge<?,?,?> aBridge);

}
