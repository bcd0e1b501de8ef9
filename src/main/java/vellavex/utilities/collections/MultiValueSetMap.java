package vellavex.utilities.collections;
import java.util.Set;
public class MultiValueSetMap<K, V> extends AbstractMultiValueMap<K, V, Set<V>> { } // TMPSKEL
