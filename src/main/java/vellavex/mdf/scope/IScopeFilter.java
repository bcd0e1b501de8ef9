package vellavex.mdf.scope;

import ru.jallezo.mdf.ext.IAccessFilter;

/**
 * Empty marker interface for scope access filters.
 *
 */
public interface IScopeFilter extends IAccessFilter
{

}
