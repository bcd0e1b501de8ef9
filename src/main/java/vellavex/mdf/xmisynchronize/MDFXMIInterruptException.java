package vellavex.mdf.xmisynchronize;

import vellavex.log.exception.GException;

/**
 * Exception signaling that MDFXMIReader parsing has been interrupted wanted, not an error 
 */
public class MDFXMIInterruptException extends GException {
   
   /** Serial Id */
   private static final long serialVersionUID = -3112943224947155756L;

}
