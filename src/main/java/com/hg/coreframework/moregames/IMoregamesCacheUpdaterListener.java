package com.hg.coreframework.moregames;

/** Told by MoregamesCacheUpdater how a cache update ended. It is called on the updater's thread. */
public interface IMoregamesCacheUpdaterListener
{
/*******************************************************************************************************************/
public void onMoregamesCacheUpdateFailed();

/*******************************************************************************************************************/
/** The server answered that the zip has not changed since the cached copy. */
public void onMoregamesCacheUpdateSkipped();

/*******************************************************************************************************************/
public void onMoregamesCacheUpdateSuccess();

}
