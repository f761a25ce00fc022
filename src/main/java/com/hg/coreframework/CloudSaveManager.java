/*
 * Keeps a fixed number of save slots in step with Play Games saved-game snapshots and reports each
 * outcome to native code through callbacks. init sizes three parallel static arrays indexed by
 * slot: snapshot metadata, metadata bytes and save bytes. refresh lists the snapshots and matches
 * those named "slot<N>" to slots. It then decodes each snapshot description from Base64 into
 * metadata bytes, and opens the slots one after another to read their contents. The getters hand
 * cached bytes to native callbacks, while the setters stage bytes that saveSlot writes and
 * commits; service errors are folded into ResultCode values by getResult.
 */
package com.hg.coreframework;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class CloudSaveManager 
{
	private static final String LOG_TAG = "CloudSaveManager";

	/**
	 * Per-slot metadata bytes, filled by setMetaData or decoded from a snapshot description during
	 * refresh; null right after init and after a successful delete.
	 */
	private static byte[][]metaData;
	/**
	 * Zero until init runs, and part of init's already-initialized check; every bounds check
	 * compares against it.
	 */
	private static int numSlots;
	/**
	 * Per-slot save bytes, filled by setSaveData or read from snapshot contents during refresh;
	 * null after init and after a delete.
	 */
	private static byte[][]saveData; 
	/**
	 * Cached snapshot metadata per slot; a non-null entry is what slotExists treats as an existing
	 * cloud slot.
	 */
	private static SnapshotMetadata[] snapshots;
	
	/**
	 * Numbers handed to native code as the result code; the hundreds group them as general (0–2),
	 * account (100s), data (200s) and network or service (300s).
	 */
	private static enum ResultCode
	{
		SUCCESS(0),
		UNKNOWN_ERROR(1),
		CANCELLED(2),
		NOT_AUTHENTICATED(100),
		ACCOUNT_RESTRICTED(101),
		PERMISSION_FAILURE(102),
		CONFLICT(200),
		QUOTA_EXCEEDED(201),
		NETWORK_FAILURE(300),
		NETWORK_UNAVAILABLE(301),
		SERVER_ERROR(302),
		SERVICE_UNAVAILABLE(303);
		
		private int value;
		
		private ResultCode(int val)
		{
			value = val;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Status values sent to native code; getAccountStatus only ever produces AVAILABLE or
	 * NO_ACCOUNT.
	 */
	private static enum AccountStatus
	{
		COULD_NOT_DETERMINE(0),
		AVAILABLE(1),
		RESTRICTED(2),
		NO_ACCOUNT(3);
		
		private int value;
		
		private AccountStatus(int val)
		{
			value = val;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Outcome passed to every native callback: a ResultCode plus the raw service status code and a
	 * text domain. The no-argument form is success with code 0 and a null domain.
	 */
	private static final class Result
	{
		private final ResultCode resultCode;
		private final int nativeCode;
		private final String nativeDomain;
		
		public Result()
		{
			this(ResultCode.SUCCESS, 0, null);
		}
		
		public Result(ResultCode resultCode, int nativeCode, String nativeDomain)
		{
			this.resultCode = resultCode;
			this.nativeCode = nativeCode;
			this.nativeDomain = nativeDomain;
		}

		public int getNativeCode()
		{
			return nativeCode;
		}

		public String getNativeDomain()
		{
			return nativeDomain;
		}

		public ResultCode getResultCode()
		{
			return resultCode;
		}
	}

	/**
	 * The wrappers below flatten a Result into primitives, because the native methods take only
	 * ints, strings and byte arrays.
	 */
	private static void fireOnAccountStatusReceived(Result result, AccountStatus status)
	{
		fireOnAccountStatusRecieved(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain(), status.getValue());
	}

	private static void fireOnInitFinished(Result result)
	{
		fireOnInitFinished(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain());
	}

	private static void fireOnRefreshFinished(Result result)
	{
		fireOnRefreshFinished(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain());
	}

	private static void fireOnSlotDeleted(Result result, int slot)
	{
		fireOnSlotDeleted(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain(), slot);
	}

	private static void fireOnSlotMetaDataReceived(Result result, int slot, byte metaData[])
	{
		fireOnSlotMetaDataReceived(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain(), slot, metaData);
	}

	private static void fireOnSlotSaveDataReceived(Result result, int slot, byte saveData[])
	{
		fireOnSlotSaveDataReceived(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain(), slot, saveData);
	}

	private static void fireOnSlotSaved(Result result, int slot)
	{
		fireOnSlotSaved(result.getResultCode().getValue(), result.getNativeCode(), result.getNativeDomain(), slot);
	}
	

	/**
	 * Implemented outside Java and bound by name and signature, so renaming these or changing
	 * their parameters breaks the link to native code.
	 */
	private static native void fireOnAccountStatusRecieved(int resultCode, int nativeCode, String nativeDomain, int status);
	private static native void fireOnInitFinished(int resultCode, int nativeCode, String nativeDomain);
	private static native void fireOnRefreshFinished(int resultCode, int nativeCode, String nativeDomain);
	private static native void fireOnSlotDeleted(int resultCode, int nativeCode, String nativeDomain, int slot);
	private static native void fireOnSlotMetaDataReceived(int resultCode, int nativeCode, String nativeDomain, int slot, byte metaData[]);
	private static native void fireOnSlotSaveDataReceived(int resultCode, int nativeCode, String nativeDomain, int slot, byte saveData[]);
	private static native void fireOnSlotSaved(int resultCode, int nativeCode, String nativeDomain, int slot);

	/**
	 * Out-of-range slots and slots without a cached snapshot fail at once with UNKNOWN_ERROR;
	 * otherwise the snapshot is deleted asynchronously and the callback fires from the task
	 * listener.
	 */
	public static void deleteSlot(final int slot)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::deleteSlot invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotDeleted(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
	        return;
	    }
	    
	    if(!slotExists(slot))
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::deleteSlot slot does not exist\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotDeleted(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
	        return;
	    }
	    
	    SnapshotMetadata snapshot = snapshots[slot];
	    
	    SnapshotsClient client = getSnapshotsClient();
	    client
	    .delete(snapshot)
	    .addOnFailureListener
	    (
	    	new OnFailureListener()
	    	{
				@Override
				public void onFailure(Exception e) 
				{
					Log.e(LOG_TAG, "Deleting slot " + slot + " failed!", e);
					fireOnSlotDeleted(getResult(e), slot);
				}
	    	}
	    )
	    .addOnSuccessListener
	    (
	    	new OnSuccessListener<String>()
	    	{
				@Override
				public void onSuccess(String data)
				{
					Log.d(LOG_TAG, "Deleting slot " + slot + " successful!");
					// Clearing all three entries makes slotExists false and makes saveSlot refuse
					// this slot until both setters are called again.
					snapshots[slot] = null; //remove snapshot from array
					metaData[slot] = null; //remove metadata from array
					saveData[slot] = null; //remove save data from array
					fireOnSlotDeleted(new Result(), slot); //call native
				}
		    }
	    );
	}
	
	/**
	 * Answers synchronously and always with a success result; only the sign-in state decides the
	 * status.
	 */
	public static void getAccountStatus()
	{
		AccountStatus currentStatus = PlayGamesManager.isSignedIn() ? AccountStatus.AVAILABLE : AccountStatus.NO_ACCOUNT;
		fireOnAccountStatusReceived(new Result(), currentStatus);
	}

	public static long getCreatedTime(int slot)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getCreatedTime invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        return 0;
	    }
	    return 0;
	}

	/**
	 * Reports the cached metadata bytes without any network call; each failure path sends
	 * UNKNOWN_ERROR with an empty array rather than null.
	 */
	public static void getMetaData(int slot)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getMetaData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotMetaDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
	        return;
	    }
	    
	    if(!slotExists(slot))
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getMetaData slot does not exist\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotMetaDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
	        return;
	    }    
	    
	    byte[] metaDataOfSlot = metaData[slot];
	    // Only null when nothing was ever stored for the slot, or when null was passed to
	    // setMetaData.
	    if(metaDataOfSlot == null)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getMetaData no metadata found\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotMetaDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
	        return;
	    }
	    
	    fireOnSlotMetaDataReceived(new Result(), slot, metaDataOfSlot);
	}

	/**
	 * Reads the timestamp from the cached snapshot metadata, so the value is only as fresh as the
	 * last refresh or save.
	 */
	public static long getModifiedTime(int slot)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getModifiedTime invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        return 0;
	    }
	    
	    SnapshotMetadata snapshot = snapshots[slot];
	    // A slot with no snapshot answers 0, the same as an out-of-range index.
	    return snapshot == null ? 0 : snapshot.getLastModifiedTimestamp();
	}
	
	/**
	 * Unwraps ExecutionException to its cause first, then maps ApiException status codes. For
	 * example, an ExecutionException wrapping an ApiException with SIGN_IN_REQUIRED yields
	 * NOT_AUTHENTICATED, with that status code as nativeCode.
	 */
	private static Result getResult(Throwable e)
	{
		if(ExecutionException.class.isInstance(e))
		{
			return getResult(((ExecutionException) e).getCause());
		}
		
		ResultCode code = ResultCode.UNKNOWN_ERROR;
		int nativeCode = 0;
		// The domain carries the cause's text when there is one, else the exception's own text.
		String nativeDomain = e.getCause() != null ? e.getCause().toString() : e.toString();
		if(ApiException.class.isInstance(e))
		{
			nativeCode = ((ApiException) e).getStatusCode();
			// map the service status code onto the native result codes
			switch(nativeCode)
			{
				case CommonStatusCodes.SIGN_IN_REQUIRED:
				case CommonStatusCodes.INVALID_ACCOUNT:
					code = ResultCode.NOT_AUTHENTICATED;
					break;
				case CommonStatusCodes.RESOLUTION_REQUIRED:
					code = ResultCode.CONFLICT;
					break;
				case CommonStatusCodes.NETWORK_ERROR:
					code = ResultCode.NETWORK_FAILURE;
					break;
				case CommonStatusCodes.CANCELED:
					code = ResultCode.CANCELLED;
					break;
				case CommonStatusCodes.API_NOT_CONNECTED:
					code = ResultCode.SERVICE_UNAVAILABLE;
					break;
				// Unlisted status codes stay UNKNOWN_ERROR, but nativeCode still carries the raw
				// status for native code to inspect.
				default:
					break;
			}
		}
		return new Result(code, nativeCode, nativeDomain);
	}

	/**
	 * Same checks as getMetaData, and hands over the cached bytes; after a refresh this is what
	 * was read from the snapshot contents.
	 */
	public static void getSaveData(int slot)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getSaveData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotSaveDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
	        return;
	    }
	    
	    if(!slotExists(slot))
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getSaveData slot does not exist\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotSaveDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
	        return;
	    }
	    
	    byte[] data = saveData[slot];
	    if(data == null)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::getSaveData no metadata found\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotSaveDataReceived(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot, new byte[0]);
	        return;
	    }
	    
	    fireOnSlotSaveDataReceived(new Result(), slot, data);
	}
	
	/**
	 * Builds a new client on each call from the main activity and the currently signed-in account.
	 */
	private static SnapshotsClient getSnapshotsClient()
	{
		return Games.getSnapshotsClient(Platform.getMainActivity(), PlayGamesManager.getSignInAccount());
	}

	/**
	 * Closes the snapshot opened by refreshOpen and then moves on to the next slot. A close
	 * failure ends the whole refresh with that error, and the remaining slots are not read.
	 */
	private static void refreshClose(final int slot, Snapshot snapshot)
	{
		SnapshotsClient client = getSnapshotsClient();
		
		client
		.discardAndClose(snapshot) //as we don't save anything we don't care if the snapshot has changed
		.addOnFailureListener
		(
			new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e) 
				{
					Log.e(LOG_TAG, "Failed closing slot " + slot, e);
					fireOnRefreshFinished(getResult(e));
				}
			}
		)
		.addOnSuccessListener
		(
			new OnSuccessListener<Void>()
			{
				@Override
				public void onSuccess(Void v) 
				{
					refreshOpen(slot + 1);
				}
			}
		);
	}
	
	/**
	 * Allowed only once: any later call reports UNKNOWN_ERROR with domain "AlreadyInitialized".
	 * For example, init(3) creates three-entry arrays, all of them null.
	 */
	public static void init(int slots)
	{
	    if(metaData != null || saveData != null || numSlots != 0)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::init already initialized");
	        fireOnInitFinished(new Result(ResultCode.UNKNOWN_ERROR, 0, "AlreadyInitialized"));
	        return;
	    } else
	    {
	        numSlots = slots;
	        snapshots = new SnapshotMetadata[numSlots];
	        
	        metaData = new byte[numSlots][];
	        saveData = new byte[numSlots][];
	        
	        fireOnInitFinished(new Result());
	        return;
	    }
	}

	/**
	 * Walks the slots as a chain of asynchronous steps, opening each slot only after the previous
	 * one is closed. With numSlots 3 and a snapshot only at slot 1: 0 is skipped, 1 is opened,
	 * read and closed, 2 is skipped, and 3 ends the chain with success.
	 */
	private static void refreshOpen(final int slot)
	{
		if(slot > numSlots - 1)
		{//all slots read, refresh is done
			refreshCallHandler();
			return;
		}
		
		SnapshotMetadata snapshot = snapshots[slot];
		if(snapshot == null)
		{//no snapshot present here, so we can skip this one
			refreshOpen(slot + 1);
			return;
		}
		
		SnapshotsClient client = getSnapshotsClient();
		
		Task<DataOrConflict<Snapshot>> snapshotTask = client.open(snapshot, 3);
		snapshotTask
		.addOnFailureListener
		(
			new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e) 
				{
					Log.e(LOG_TAG, "Failed to open slot " + slot, e);
					fireOnRefreshFinished(getResult(e));
				}
			}
		)
		.addOnSuccessListener
		(
			new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>()
			{
				@Override
				public void onSuccess(DataOrConflict<Snapshot> data)
				{
					// A conflict ends the whole refresh with CONFLICT and code 999; later slots
					// are not read.
					if(data.isConflict())
					{
						fireOnRefreshFinished(new Result(ResultCode.CONFLICT, 999, "SnapshotConflict"));
						return;
					}
					
					Snapshot snapshot = data.getData();
					SnapshotContents snapshotContent = snapshot.getSnapshotContents();
					byte[] rawData = null;
					try
					{
						rawData = snapshotContent.readFully();
					}
					catch (IOException e)
					{
						Log.e(LOG_TAG, "Failed reading slot " + slot, e);
						fireOnRefreshFinished(getResult(e));
						return;
					}
					// Stored only after a full read, so a read failure leaves this slot's empty
					// array from the reset in refresh.
					saveData[slot] = rawData; //set savedata
					refreshClose(slot, snapshot);
				}
			}
		);
	}
	
	/**
	 * Requires init first, since the loop writes into the arrays init creates.
	 */
	public static void refresh()
	{
		Log.d(LOG_TAG, "Refresh...");
		
		//Reset previously read data
	    for(int i = 0; i < numSlots; ++i)
	    {
	        // Empty arrays rather than null mean saveSlot's null check passes for every slot after
	        // a refresh, even one with no cloud snapshot.
	        snapshots[i] = null;
	        metaData[i] = new byte[0];
	        saveData[i] = new byte[0];
	    }
	    
		SnapshotsClient client = getSnapshotsClient();
		//load meta data first
		client
		.load(true)
    	.addOnFailureListener
    	(
    		new OnFailureListener()
    		{
				@Override
				public void onFailure(Exception e) 
				{
					Log.e(LOG_TAG, "Refresh failed!", e);
					fireOnRefreshFinished(getResult(e));
				}
    		}
    	)
    	.addOnSuccessListener
    	(
    		new OnSuccessListener<AnnotatedData<SnapshotMetadataBuffer>>()
    		{
    			@Override
    			public void onSuccess(AnnotatedData<SnapshotMetadataBuffer> data)
    			{
    				// Stale data is locally cached data the server did not confirm; it is reported
    				// as NETWORK_FAILURE with code 666, and no slots are assigned.
    				if(data.isStale())
    				{
    					//considered failure
    					Log.w(LOG_TAG, "Refresh data is stale!");
    					fireOnRefreshFinished(new Result(ResultCode.NETWORK_FAILURE, 666, "StaleAnnotatedData"));
    					return;
    				}
    				
    		        Log.d(LOG_TAG, "Refresh successful! Found " + data.get().getCount() + " Snapshots");
    		        //find and assign snapshots
    		        for(int i = 0; i < data.get().getCount(); ++i)
    		        {
    		        	SnapshotMetadata snapshot = data.get().get(i);
    		        	for(int j = 0; j < numSlots; ++j)
    		        	{
    		        		String slotName = "slot" + j;
    		        		if(snapshot.getUniqueName().equals(slotName))
    		        		{
    		        			snapshots[j] = snapshot;
    		        			break;
    		        		}
    		        	}
    		        }
    		        
    		        //assign meta data bytes
					for(int i = 0; i < numSlots; ++i)
					{
						SnapshotMetadata snapshot = snapshots[i];
						if(snapshot == null)
							continue;
						
						String description = snapshot.getDescription();
						// Reverses the Base64 encoding saveSlot applies, because the description
						// field holds text and not bytes.
						byte[] metaData = Base64.decode(description, Base64.DEFAULT);
						CloudSaveManager.metaData[i] = metaData;
					}
					
					// Starts the sequential read chain; the refresh callback fires only at the end
					// of that chain or on a failure in it.
					refreshOpen(0);
    			}
    		}
    	);
	}
	
	private static void refreshCallHandler()
	{
		// Called once refreshOpen has passed the last slot; this is the only success outcome of a
		// refresh.
		fireOnRefreshFinished(new Result());
	}

	/**
	 * Opens the snapshot named "slot"+slot, creating it if missing, so the slot need not exist
	 * already. It then writes the staged save bytes, stores the metadata in the description and
	 * commits.
	 */
	public static void saveSlot(final int slot)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::saveSlot invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotSaved(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
	        return;
	    }
	    
	    // Data and metadata are unset after init or a delete until setSaveData and setMetaData.
	    if(saveData[slot] == null || metaData[slot] == null)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::saveSlot no data set\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        fireOnSlotSaved(new Result(ResultCode.UNKNOWN_ERROR, 0, ""), slot);
	        return;
	    }
	    
	    final SnapshotsClient client = getSnapshotsClient();
	    Task<DataOrConflict<Snapshot>> snapshotTask = client.open("slot" + slot, true, 3);
	    snapshotTask
	    .addOnFailureListener
	    (
	    	new OnFailureListener()
	    	{
				@Override
				public void onFailure(Exception e)
				{
					Log.e(LOG_TAG, "Opening slot " + slot + " failed!", e);
					fireOnSlotSaved(getResult(e), slot);
				}
	    	}
	    )
	    .addOnSuccessListener
	    (
	    	new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>()
	    	{
				@Override
				public void onSuccess(DataOrConflict<Snapshot> data)
				{
					if(data.isConflict())
					{
						// An open that returns a conflict stops here with code 999; nothing is
						// written or committed.
						fireOnSlotSaved(new Result(ResultCode.CONFLICT, 999, "Conflict"), slot);
						return;
					}

					Log.d(LOG_TAG, "Opening slot " + slot + " successful!");
					SnapshotContents contents = data.getData().getSnapshotContents();
					contents.writeBytes(saveData[slot]);
					// Encoded because the description is a text field; refresh decodes it back
					// into the metadata bytes.
					String description = Base64.encodeToString(metaData[slot], Base64.DEFAULT);
					SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setDescription(description).build();

					client
					.commitAndClose(data.getData(), change)
					.addOnFailureListener
					(
						new OnFailureListener()
						{
							@Override
							public void onFailure(Exception e) 
							{
								Log.e(LOG_TAG, "Committing slot " + slot + " failed!", e);
								fireOnSlotSaved(getResult(e), slot);
							}
						}
					)
					.addOnSuccessListener
					(
						new OnSuccessListener<SnapshotMetadata>()
						{
							@Override
							public void onSuccess(SnapshotMetadata data) 
							{
								Log.d(LOG_TAG, "Committing slot " + slot + " successful!");
								// Caching the returned metadata makes slotExists true and lets
								// getMetaData, getSaveData and deleteSlot work on this slot
								// without a refresh.
								snapshots[slot] = data;
								fireOnSlotSaved(new Result(), slot);
							}
						}
					);
				}
	    	}
	    );
	}

	/**
	 * Only stages bytes in memory; nothing reaches the cloud until saveSlot. Returns false just
	 * for an out-of-range slot.
	 */
	public static boolean setMetaData(int slot, byte[] data)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::setMetaData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        return false;
	    }
		
		metaData[slot] = data;
		return true;
	}

	/**
	 * Only stages bytes in memory for the next saveSlot; returns false just for an out-of-range
	 * slot.
	 */
	public static boolean setSaveData(int slot, byte[] data)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::setSaveData invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        return false;
	    }
		
		saveData[slot] = data;
		return true;
	}

	/**
	 * Reflects the cached state from the last refresh, save or delete, not a live query;
	 * out-of-range slots log an error and answer false.
	 */
	public static boolean slotExists(int slot)
	{
		if(slot < 0 || slot >= numSlots)
	    {
	        Log.e(LOG_TAG, "CloudSaveManager::slotExists invalid slot\n    Argument: " + slot + "\n    NumSlots: " + numSlots + "\n");
	        
	        return false;
	    }
		
		SnapshotMetadata data = snapshots[slot];
		return data != null;
	}	
}
