package resources;

import com.hg.coreframework.R;

/**
 * The app's view ids under the names that ExpansionFileBridgeActivity uses.
 */
public final class Ids
{
    public static final int status   = R.id.status;
    public static final int progress = R.id.progress;
    public static final int pause    = R.id.pause;
    public static final int resume   = R.id.resume;
    public static final int delete   = R.id.delete;
    public static final int settings = R.id.settings;
}
