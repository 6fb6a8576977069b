/*
 * Keeps the data model's DLNA device list in step with the AllShare framework's device finder.
 * createServiceProvider connects through ASFCompatibility's newer entry point and falls back to a
 * reflection-built listener. Either connect callback binds the provider in ServiceLocator, stores
 * its device finder and calls syncDLNADeviceList. The first sync after a connect takes a full
 * snapshot and registers mDeviceDiscoveryListener for single adds and removes, while later syncs
 * only refresh. mDeviceFinder and the initial-sync flag are the shared state, and
 * onServiceDisconnected resets both so the next connect repeats the snapshot.
 */
package com.bridatix.asp.compatibility.asf.impl;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.compatibility.asf.ASFCompatibility;
import com.bridatix.asp.compatibility.asf.IDLNADeviceListSyncManagerInternal;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.sec.android.allshare.Device;
import com.sec.android.allshare.Device.DeviceType;
import com.sec.android.allshare.DeviceFinder;
import com.sec.android.allshare.DeviceFinder.IDeviceFinderEventListener;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.ServiceConnector;
import com.sec.android.allshare.ServiceConnector.ServiceState;
import com.sec.android.allshare.ServiceProvider;
import com.sec.android.allshare.media.MediaServiceProvider;
import com.sec.pcw.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class DLNADeviceListSyncManagerInternalBeforL extends IDLNADeviceListSyncManagerInternal {
	
	protected static final String TAG = "mfl_DLNADeviceListSyncManagerInternalBeforL";
    /**
     * Null until a connect callback stores the provider's finder, and null again after
     * onServiceDisconnected; sync and refresh skip their work while it is null.
     */
    private DeviceFinder mDeviceFinder = null;

	@Override
	public void createServiceProvider() {
		
		ServiceConnector.IServiceConnectEventListener connectListener = new ServiceConnector.IServiceConnectEventListener() {
            @Override
            public void onCreated(ServiceProvider sprovider, ServiceState aServiceState) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                	Log.d(TAG, "createServiceProvider::onCreated invoked. ServiceState: " + aServiceState.name());
                }
                // The provider is bound before syncing so that onServiceDisconnected can later
                // look it up and delete it.
                ServiceLocator.bind(sprovider, ServiceProvider.class);
                mDeviceFinder = ((MediaServiceProvider)sprovider).getDeviceFinder();
                try {
					syncDLNADeviceList();
				} catch (InterruptedException e) {
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "createServiceProvider::onCreated: InterruptedException caught syncing DLNA device list.");
					}
				}
            }

            @Override
            public void onDeleted(ServiceProvider sprovider) {
            	if (LOG_LEVEL.value() <= Log.DEBUG) {
            		Log.d(TAG, "createServiceProvider::onDeleted: We have been disconnected from the ASF service!");
            	}
                ServiceLocator.unbind(ServiceProvider.class);
                // Clears the list and resets the finder and the initial-sync flag, so a later
                // onCreated starts again from a full snapshot.
                onServiceDisconnected();
            }
        };
        
        // A null or SUCCESS result means the newer path took the connect and nothing else runs.
        // Any other ERROR triggers the reflection fallback, whose own failure is only logged.
        ERROR ret = (ERROR) ASFCompatibility.createServiceProviderNew(getContext(), connectListener);
		if(ret == null || ret == ERROR.SUCCESS) {
			return;
		}
		else {
			ret = createServiceProviderOld();
		    if(ret != null && ret != ERROR.SUCCESS) {
		    	Log.e(TAG, "setup: Error creating ASF service provider! e:" + ret.toString());
		    }
		}
	}

	@Override
	public void syncDLNADeviceList() throws InterruptedException {
		
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "syncDLNADeviceList invoked");
		}

		if (mDeviceFinder != null) {

			// The flag is true at first and after each disconnect. A sync that finds no finder
			// leaves it untouched, so the full snapshot is not used up.
			if (isInitialSync()) {
				getDeviceList();

				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "syncDLNADeviceList: Setting up device finder listeners.");
				}

				// Listeners are set only for image viewers and AV players, so incremental changes
				// arrive just for those two types even though the snapshot covers every type.
				mDeviceFinder.setDeviceFinderEventListener(DeviceType.DEVICE_IMAGEVIEWER, mDeviceDiscoveryListener);
				mDeviceFinder.setDeviceFinderEventListener(DeviceType.DEVICE_AVPLAYER, mDeviceDiscoveryListener);
				setInitialSync(false);
			}

			refresh();
		} else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "doSync: ASF device finder not fully initialized.");
			}
		}		
	}

	@Override
	public void onServiceDisconnected() {
		// A null lookup skips the framework delete, but the local reset below still runs.
		ServiceProvider sProvider = ServiceLocator.get(ServiceProvider.class);
        if (sProvider != null) {
            ServiceConnector.deleteServiceProvider(sProvider);
        }

        dataModel.clearDLNADeviceList();
        
        mDeviceFinder = null;
        setInitialSync(true);
	}

	@Override
	public void refresh() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "refresh invoked.");
		}

		if(mDeviceFinder != null) {
			// The elapsed time is logged at info level whatever LOG_LEVEL is; for example, a start
			// of 1000 and an end of 1250 log 250ms.
			long refreshStartTime = System.currentTimeMillis();
			mDeviceFinder.refresh();
			long refreshEndTime = System.currentTimeMillis();
			Log.i(TAG, "refresh: DONE - " + (refreshEndTime - refreshStartTime) + "ms");
		} else if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "refresh: No device finder present.");
		}
	}

	@Override
	public void getDeviceList() {
		if (LOG_LEVEL.value() <= Log.DEBUG) {
			Log.d(TAG, "getDeviceList invoked");
		}
		// Needs a non-null mDeviceFinder, which syncDLNADeviceList checks before calling here.
		// Clearing first lets the snapshot replace stale entries.
		dataModel.clearDLNADeviceList();

		for (DeviceType deviceType : DeviceType.values()) {	
			final ArrayList<Device> mDeviceList = mDeviceFinder.getDevices(deviceType);
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "getDeviceList: found " + mDeviceList.size() + " " + deviceType.name() + " devices");
			}

			for (Device d : mDeviceList) {
				addDevice(d);
			}
		}	
	}

	/**
	 * The DLNA Device Finder Callback that receives the list of DLNA devices.
	 */
	public final IDeviceFinderEventListener mDeviceDiscoveryListener = new IDeviceFinderEventListener() {
		// aError is not checked; every callback is applied to the data model.
		@Override
		public void onDeviceAdded(DeviceType aDeviceType, Device aDevice, ERROR aError) {
			
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "onDeviceAdded: " + aDevice.getDeviceDomain() + ">" + aDevice.getDeviceType().name() + ":" + aDevice.getName() + " [" + aDevice.getIPAddress() + "] was added");
			}
			addDevice(aDevice);
		}

		@Override
		public void onDeviceRemoved(DeviceType aDeviceType, Device aDevice, ERROR aError) {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "onDeviceRemoved: " + aDevice.getDeviceDomain() + ">" + aDevice.getDeviceType().name() + ":" + aDevice.getName() + "[" + aDevice.getIPAddress() + "] is removed\n\n");
			}
			removeDevice(aDevice);
		}
	};
    
	private void addDevice(Device d) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "addDevice: Added DLNA device: " + d);
        }
        final IDLNADevice dDevice = dataModel.createDLNADeviceInstance(d);
        dataModel.addDLNADevice(dDevice);
		correlateDLNADeviceToASPDevice(dDevice);

        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "addDevice: Current dlna device list after add:" + dataModel.getDLNADevices());
        }
	}

	private void removeDevice(Device d) {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            Log.d(TAG, "removeDevice: Removed DLNA device: " + d);
        }
        // A fresh instance is built from the removed device, so the stored entry goes only if the
        // data model matches it by value rather than by identity.
        final IDLNADevice dDevice = dataModel.createDLNADeviceInstance(d);
        dataModel.removeDLNADevice(dDevice);

        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "removeDevice: Current dlna device list after remove:" + dataModel.getDLNADevices());
        }
	}

	/**
	 * Loads the listener interface by name and implements it with a dynamic proxy, so no
	 * compile-time listener type is needed. Any failure loading the class or building the proxy
	 * returns ERROR.FAIL before the framework is called.
	 */
	private ERROR createServiceProviderOld() {
		Object cl;
		try {
	        // Create an event listener
			Class<?> clClass = Class.forName("com.sec.android.allshare.ServiceConnector$IServiceConnectEventListener"); 

			InvocationHandler handler = new InvocationHandler() {
				// Dispatches on the method name alone. Every call other than onCreated and
				// onDeleted is only logged and returns null.
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					Log.d(TAG, "invoke: method: " + m.getName());
					// Implement the interface
					if("onCreated".equals(m.getName())) {
						Log.d(TAG, "createServiceProviderVer1.0: onCreated.");
						ServiceProvider sprovider = (ServiceProvider)args[0];
                        ServiceLocator.bind(sprovider, ServiceProvider.class);
                        mDeviceFinder = sprovider.getDeviceFinder();
        	            try {
							syncDLNADeviceList();
						} catch (InterruptedException e) {
							if (LOG_LEVEL.value() <= Log.DEBUG) {
								Log.d(TAG, "createServiceProviderOld::onCreated: InterruptedException caught syncing DLNA device list.");
							}
						}
					}
					else if("onDeleted".equals(m.getName())) {
						Log.d(TAG, "createServiceProviderVer1.0: onDeleted: We have been disconnected from the ASF service!");
                        // Binds null in place of unbinding, then resets local state through
                        // onServiceDisconnected.
                        ServiceLocator.bind(null, ServiceProvider.class);
						onServiceDisconnected();
					}
					else
						Log.d(TAG, "invoke: unknown method: " + m.getName());

					return null;
				}
			};

			// Get a dynamic proxy
			cl = Proxy.newProxyInstance(clClass.getClassLoader(), new Class<?>[] { clClass }, handler); 
		}
		catch(Exception e) {
			Log.w(TAG, "createServiceProviderOld: Exception caught creating service provider: ", e);
			return ERROR.FAIL;
		}

        // The framework's result goes back to createServiceProvider, which logs it unless it is
        // null or SUCCESS.
        return (ERROR)ASFCompatibility.createServiceProviderOld(getContext(), cl);
	}

}
