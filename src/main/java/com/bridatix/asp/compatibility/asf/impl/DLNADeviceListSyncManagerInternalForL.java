/*
 * Mirrors the AllShare device finder's DLNA devices into the data model, with connection through
 * ASFCompatibility's newer call first and a reflection proxy as fallback. Each connect callback
 * registers the provider with ServiceLocator, keeps its device finder and runs syncDLNADeviceList.
 * After a connect, the first sync rebuilds the list from every device type and attaches
 * mDeviceDiscoveryListener, and further syncs just trigger a refresh. On disconnect,
 * onServiceDisconnected deletes the provider, empties the list and clears mDeviceFinder and the
 * initial-sync flag, so the next connect starts over.
 */
package com.bridatix.asp.compatibility.asf.impl;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.compatibility.asf.ASFCompatibility;
import com.bridatix.asp.compatibility.asf.IDLNADeviceListSyncManagerInternal;
import com.bridatix.asp.datamodel.IDLNADevice;
import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.Device.DeviceType;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.DeviceFinder.IDeviceFinderEventListener;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.ServiceConnector;
import com.samsung.android.allshare.ServiceConnector.ServiceState;
import com.samsung.android.allshare.ServiceProvider;
import com.samsung.android.allshare.media.MediaServiceProvider;
import com.sec.pcw.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Responsible for synchronizing the list of DLNA device suppliers with the
 * ASF data model.
 */
public class DLNADeviceListSyncManagerInternalForL extends IDLNADeviceListSyncManagerInternal {
	
	protected static final String TAG = "mfl_DLNADeviceListSyncManagerInternalForL";
    /**
     * Set only by the connect callbacks and cleared by onServiceDisconnected; every sync or
     * refresh step checks it first.
     */
    private DeviceFinder mDeviceFinder = null;

	@Override
	public void createServiceProvider() {
		
		// onCreated casts the provider to MediaServiceProvider, so the framework must supply one
		// or the cast throws.
		ServiceConnector.IServiceConnectEventListener connectListener = new ServiceConnector.IServiceConnectEventListener() {
            @Override
            public void onCreated(ServiceProvider sprovider, ServiceState aServiceState) {
                if (LOG_LEVEL.value() <= Log.DEBUG) {
                	Log.d(TAG, "createServiceProvider::onCreated invoked. ServiceState: " + aServiceState.name());
                }
                
                // The binding has to come before the sync so that onServiceDisconnected can find
                // the provider and delete it.
                ServiceLocator.bind(sprovider, ServiceProvider.class);
                mDeviceFinder = ((MediaServiceProvider)sprovider).getDeviceFinder();
                try {
					// An interrupt is only logged, and the connection stays up.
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
                onServiceDisconnected();
            }
        };
        
        // Null or SUCCESS ends here. Any other ERROR tries the proxy-based path, and its failure
        // is logged but not thrown.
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

			// While the finder is null the flag is left alone, so the first sync that actually has
			// a finder still does the snapshot and listener setup.
			if (isInitialSync()) {
				getDeviceList();

				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "syncDLNADeviceList: Setting up device finder listeners.");
				}

				// Only these two types get live add and remove events, while getDeviceList
				// snapshots all types.
				mDeviceFinder.setDeviceFinderEventListener(DeviceType.DEVICE_IMAGEVIEWER, mDeviceDiscoveryListener);
				mDeviceFinder.setDeviceFinderEventListener(DeviceType.DEVICE_AVPLAYER, mDeviceDiscoveryListener);
				setInitialSync(false);
			}

			// Runs on every sync, after the snapshot when there is one.
			refresh();
		} else {
			if (LOG_LEVEL.value() <= Log.DEBUG) {
				Log.d(TAG, "doSync: ASF device finder not fully initialized.");
			}
		}		
	}

	@Override
	public void onServiceDisconnected() {
		ServiceProvider sProvider = ServiceLocator.get(ServiceProvider.class);
        if (sProvider != null) {
            // The framework delete is skipped when no provider is bound, but the list, finder and
            // flag are reset regardless.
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
			long refreshStartTime = System.currentTimeMillis();
			mDeviceFinder.refresh();
			long refreshEndTime = System.currentTimeMillis();
			// Logged at info level unconditionally; for example, 1000 ms at start and 1400 ms at
			// end report 400ms.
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
		// Called only after syncDLNADeviceList has confirmed mDeviceFinder is set. The clear makes
		// the per-type query results the whole list.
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
		// The error argument is ignored, and the device is added regardless.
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
        // Stores the wrapped device, then correlates it with a matching ASP device.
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
        // Removal uses a newly built instance, so it works only if the data model compares entries
        // by value.
        final IDLNADevice dDevice = dataModel.createDLNADeviceInstance(d);
        dataModel.removeDLNADevice(dDevice);

        if (LOG_LEVEL.value() <= Log.VERBOSE) {
            Log.v(TAG, "removeDevice: Current dlna device list after remove:" + dataModel.getDLNADevices());
        }
	}

	/**
	 * Builds the connect listener at run time: the interface is found by name and a Proxy forwards
	 * its calls to the handler. Class loading or proxy errors become ERROR.FAIL without reaching
	 * the framework.
	 */
	private ERROR createServiceProviderOld() {
		Object cl;
		try {
	        // Create an event listener
			Class<?> clClass = Class.forName("com.samsung.android.allshare.ServiceConnector$IServiceConnectEventListener"); 

			InvocationHandler handler = new InvocationHandler() {
				// Chooses the behaviour by method name; unknown calls are logged and answered with
				// null.
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					Log.d(TAG, "invoke: method: " + m.getName());
					// Implement the interface
					if("onCreated".equals(m.getName())) {
						Log.d(TAG, "createServiceProviderVer1.0: onCreated.");
						// The first argument is the provider, and its finder is read without a
						// MediaServiceProvider cast.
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
                        // Binds null rather than unbinding before the shared disconnect reset.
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

        // The framework's answer is returned to createServiceProvider, which logs anything other
        // than null or SUCCESS.
        return (ERROR)ASFCompatibility.createServiceProviderOld(getContext(), cl);
	}

}
