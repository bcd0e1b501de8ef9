package vellavex.utilities.collections;
import java.util.Collection;
public abstract class AbstractMultiValueMap<K, V, C extends Collection<V>> { } // TMPSKEL
