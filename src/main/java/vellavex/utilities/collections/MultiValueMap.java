package vellavex.utilities.collections;
import java.util.List;
public class MultiValueMap<K, V> extends AbstractMultiValueMap<K, V, List<V>> { } // TMPSKEL
