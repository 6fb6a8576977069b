/*
 * Builds and refreshes a status-bar notification for a single file transfer. The constructor
 * records who and where the transfer involves, prepares the cancel broadcast and shows a waiting
 * state. updateRemoteView is then called repeatedly with progress and request state: it classifies
 * that state, and any error, into a TransferMessage. A switch turns the TransferMessage into
 * message text, notification flags and a tray icon, and the content views are then rebuilt with
 * the title, percentage and cancel buttons. The object is itself the Notification, so the flags,
 * icon and views it holds are what the system shows once it is posted again.
 */
package com.sec.pcw.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.sec.pcw.R;
import com.sec.pcw.util.Logger;
import com.sec.pcw.server.NodeServerService;

public class NewFileNotification extends Notification {

    /**
     * Intermediate result of updateRemoteView: the classification step picks exactly one constant,
     * and the switch that follows maps each constant to a string resource, flags and icon.
     * Constants ending in a plain direction (SEND, RECV, D2D_3B0X) keep the notification ongoing,
     * while the ERROR, STOP, COMPLETE and _ERR constants make it auto-cancel. A new constant needs
     * both a classification path and a switch case, or the update returns false.
     */
    private enum TransferMessage {
        D2D_SEND,
        D2D_RECV,
        D2D_SEND_ERROR,
        D2D_RECV_ERROR,
        D2D_SEND_STOP,
        D2D_RECV_STOP,
        D2D_SEND_COMPLETE,
        D2D_RECV_COMPLETE,

        D2D_3B0X,
        D2D_3B0X_ERROR,
        D2D_3B0X_STOP,
        D2D_3B0X_COMPLETE,
        D2D_3BOX_NET_ERR,

        M2M_SEND,
        M2M_RECV,
        M2M_SEND_ERROR,
        M2M_RECV_ERROR,
        M2M_SEND_STOP,
        M2M_RECV_STOP,
        M2M_SEND_COMPLETE,
        M2M_RECV_COMPLETE,

        WAIT,

        CMN_SEND_ERR,
        CMN_RECV_ERR,
        CMN_SNS_ERR,
        SNS_FLICKR_ERR,
        FILE_SIZE_ERR,
        SEND_NUM_ERR,
        RECV_NUM_ERR,
        FILE_SEND_ERR,
        FILE_RECV_ERR,
        DEL_SEND_ERR,
        DEL_RECV_ERR,
        ALBUM_SEND_ERR,
        ALBUM_RECV_ERR,
        SYNC_SEND_ERR,
        SYNC_RECV_ERR,
        UP_ETN_ERR,
        DOWN_ETN_ERR,
        SNS_TIME_ERR,
        SNS_TOKEN_ERR,
        D2S_TOKEN_ERR,
        S2D_TOKEN_ERR,
        D2S_3BOX_TOKEN_ERR,
        S2D_3BOX_TOKEN_ERR,
        UP_TOKEN_ERR,
        DOWN_TOKEN_ERR,
        SNS_FULL_ERR,
        SEND_FULL_ERR,
        RECV_FULL_ERR,

        M2M_USER_ERR,
        M2M_TIME_ERR,
        M2M_DUPL_ERR,
        DEFAULT_SEND_ERR,
        DEFAULT_RECV_ERR,
    }

    /**
     * Resolved in a field initializer, which runs before the constructor body, so
     * NodeServerService.getInstance() must return a live instance whenever a notification is
     * created; every resource lookup and PendingIntent below uses this context.
     */
    private final Context context = NodeServerService.getInstance().getApplicationContext();
    public final String userName;
    public final String deviceName;
    public final String sourceName;
    public final String storageName;
    /**
     * Direction of the transfer: 0 selects the send strings and icons, 1 selects receive. In
     * updateRemoteView the error branches test only for 0, so any other value gets the receive
     * variant there, while the state branches map it to WAIT.
     */
    public final int transType;
    public final String mediaType;
    public final String requestUrl;
    public final String serverUrl;
    public final String forwardUrl;
    /**
     * Only a controller gets visible cancel buttons and the detailed error classification; other
     * instances fall through to the generic per-state messages.
     */
    public final boolean isController;
    /**
     * Broadcast that carries requestUrl and, if present, forwardUrl; it is attached to the cancel
     * buttons on each update when isController is true.
     */
    public PendingIntent cancelIntent;

    public boolean isActive = true;
    /**
     * Used as a format argument in the D2D, M2M and D2D_3B0X messages, and overwritten by every
     * updateRemoteView call.
     */
    public int totalFileNum;
    public long totalSize = 0;
    public String fileName;

    /**
     * Together with totalSize, this gives the progress percentage computed at the end of
     * updateRemoteView.
     */
    public long transferredSize = 0;

    /**
     * Preformatted string that is inserted into the FILE_SIZE_ERR message after the file name and
     * device name.
     */
    public String fileSize;
    /**
     * Preformatted string that is inserted into the SEND_NUM_ERR and RECV_NUM_ERR messages.
     */
    public String fileLimit;
    /**
     * For the 925401 and -925401 codes under ETC or ETC_NORETRY, true selects the UP/DOWN token
     * message and false selects the UP/DOWN ETN message.
     */
    public boolean tokenError;
    /**
     * When true, NETWORK, ETC and TIMEOUT failures report CMN_SNS_ERR or SNS_FLICKR_ERR instead of
     * the direction-based common error.
     */
    public boolean isSns;

    /**
     * Copies the transfer description into fields, and sets this notification's time, ongoing
     * flag, cancel intent, tap intent, icon and ticker. It then fills both content views with a
     * waiting title and hidden buttons, so something is shown before the first progress update
     * arrives.
     */
    public NewFileNotification(boolean isController, String userName, String deviceName, String sourceName, String storageName,
            int transType, int totalFileNum, String mediaType, String requestUrl, String serverUrl,
            String forwardUrl, String fileSize, String fileLimit, boolean tokenError, boolean isSns) {
        this.isController = isController;
        this.userName = userName;
        this.deviceName = deviceName;
        this.sourceName = sourceName;
        this.storageName = storageName;
        this.transType = transType;
        this.totalFileNum = totalFileNum;
        this.mediaType = mediaType;
        this.requestUrl = requestUrl;
        this.serverUrl = serverUrl;
        this.forwardUrl = forwardUrl;
        this.fileSize = fileSize;
        this.fileLimit = fileLimit;
        this.tokenError = tokenError;
        this.isSns = isSns;
        
        Logger.verbose("x", "IsController : " + this.isController + ", UserName : " + this.userName + ", DeviceName : " + this.deviceName
                + ", SourceName : " + this.sourceName + ", StorageName : " + this.storageName + ", TransType : " + this.transType + ", TotalFileNum : "
                + this.totalFileNum + ", MediaType : " + this.mediaType);

        // Timestamp fixed at creation; updates do not change it.
        this.when = System.currentTimeMillis();
        // Ongoing until an update reaches a final state, where updateRemoteView replaces the whole
        // flags value with FLAG_AUTO_CANCEL.
        this.flags = Notification.FLAG_ONGOING_EVENT;

        // Extras identify the request to cancel, and forwardUrl is added only when it is non-null.
        // A receiver registered for this action must read them.
        Intent cancelTransfer = new Intent("com.sec.pcw.CANCEL");
        cancelTransfer.putExtra("requestUrl", this.requestUrl);
        // A null forwardUrl is left out, so the receiver sees the extra as absent rather than
        // null.
        if (this.forwardUrl != null) {
            cancelTransfer.putExtra("forwardUrl", this.forwardUrl);
        }

        // The request code is the current time cast to int, so notifications created at different
        // milliseconds get separate PendingIntents. With FLAG_UPDATE_CURRENT, a matching request
        // code would instead replace the extras of the existing one.
        cancelIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), cancelTransfer,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // transType: 0 = send, 1 = receive
        if (transType == 0) {
            // Sending transfers open an activity by the action string com.sec.pcw.hybrid.CloudApp
            // when the notification is tapped.
            contentIntent = PendingIntent.getActivity(context, 0, new Intent("com.sec.pcw.hybrid.CloudApp"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            icon = R.drawable.system_tray_transport;
            tickerText = context.getText(R.string.trans_start_msg);
        } else if (transType == 1) {
            // Receiving transfers use an intent limited to this app's package, with FLAG_IMMUTABLE
            // on Android M and above and no flags below it.
            contentIntent = PendingIntent.getActivity(context, 0, new Intent().setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            icon = R.drawable.system_tray_reception;
            tickerText = context.getText(R.string.recv_start_msg);
        } else {
            // For any other transType, contentIntent and tickerText stay unset and icon keeps its
            // default value, which the views below then use.
            Logger.error("x", "FileNotification - transType error");
        }

        // JELLY BEAN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Expanded layout is set only on Jelly Bean and later, where
            // Notification.bigContentView is available.
            bigContentView = new RemoteViews(context.getPackageName(), R.layout.notify_layout_jb);
            // INVISIBLE rather than GONE keeps the time view's space in the layout while showing
            // nothing.
            bigContentView.setViewVisibility(R.id.new_noti_progress_time, View.INVISIBLE); // hide time
            bigContentView.setViewVisibility(R.id.new_noti_button, View.GONE);
            // Any transType other than 0 gets the receive waiting text here, including values the
            // branch above rejected.
            bigContentView.setTextViewText(R.id.new_noti_progress_title,
                    context.getString(this.transType == 0 ? R.string.trans_wait_msg : R.string.recv_wait_msg));
            bigContentView.setImageViewResource(R.id.new_noti_icon, icon);
        }

        // Collapsed layout starts with all three buttons hidden; updateRemoteView shows them
        // later, and only for a controller.
        contentView = new RemoteViews(context.getPackageName(), R.layout.notify_layout);
        contentView.setViewVisibility(R.id.new_noti_button, View.GONE);
        contentView.setViewVisibility(R.id.new_noti_button1, View.GONE);
        contentView.setViewVisibility(R.id.new_noti_button2, View.GONE);

        if (this.transType == 0) {
            contentView.setTextViewText(R.id.new_noti_progress_title, context.getString(R.string.trans_wait_msg));
        } else {
            contentView.setTextViewText(R.id.new_noti_progress_title, context.getString(R.string.recv_wait_msg));
        }
        contentView.setImageViewResource(R.id.new_noti_icon, icon);
    }

    /**
     * Stores the new progress values, then selects a TransferMessage in one of three branches. A
     * stopped request seen by a controller is classified by errorType and errorCode, a transfer
     * with a real userName uses the M2M states, and everything else uses the D2D or D2D_3B0X
     * states. It returns true once the views are rebuilt, and false if the switch has no case for
     * the chosen constant or any exception is thrown.
     */
    public final boolean updateRemoteView(long transferredSize, long totalSize, int totalFileNum, String fileName, String requestState,
            String errorType, String errorCode) {
        boolean isSuccess = false;
        try {
            TransferMessage msgType;

            Logger.debug("x", "updateRemoteView");

            // These fields are assigned before classification so the message format arguments
            // below read the values from this call.
            this.transferredSize = transferredSize;
            this.totalSize = totalSize;
            this.totalFileNum = totalFileNum;
            this.fileName = fileName;

            // This branch is taken only when a controller reports STOPPED. A non-controller with
            // STOPPED falls to the M2M or D2D error states, and CANCEL or COMPLETED always use the
            // state branches.
            if ("STOPPED".equalsIgnoreCase(requestState) && isController) {
                // errorType is compared case-insensitively, and errorCode always with exact string
                // equality, so a code with or without a leading minus sign counts as a different
                // code.
                if ("NETWORK"
                        .equalsIgnoreCase(errorType)) {
                    // For SNS transfers, -925418 gives SNS_FLICKR_ERR; any other network code
                    // gives the common SNS message.
                    if (isSns) {
                        if ("-925418".equals(errorCode)) {
                            msgType = TransferMessage.SNS_FLICKR_ERR;
                        } else {
                            msgType = TransferMessage.CMN_SNS_ERR;
                        }
                    } else if (transType == 0) {
                        msgType = TransferMessage.CMN_SEND_ERR;
                    } else {
                        msgType = TransferMessage.CMN_RECV_ERR;
                    }
                } else if ("FILEOPERATION"
                        .equalsIgnoreCase(errorType)) {
                    // File-size codes take priority, and the first matching code group wins. An
                    // unknown FILEOPERATION code ends in DEFAULT_SEND_ERR or DEFAULT_RECV_ERR.
                    if ("22720".equals(errorCode)
                            || "-920073".equals(errorCode)) {
                        msgType = TransferMessage.FILE_SIZE_ERR;
                    } else if ("22810".equals(errorCode)
                            || "920071".equals(errorCode)) {
                        if (transType == 0) {
                            msgType = TransferMessage.FILE_SEND_ERR;
                        } else {
                            msgType = TransferMessage.FILE_RECV_ERR;
                        }
                    } else if ("22230".equals(errorCode)) {
                        if (transType == 0) {
                            msgType = TransferMessage.SEND_NUM_ERR;
                        } else {
                            msgType = TransferMessage.RECV_NUM_ERR;
                        }
                    } else if ("-91051E".equals(errorCode)
                            || "-80B358".equals(errorCode)
                            || "-910035".equals(errorCode)
                            || "-910030".equals(errorCode)
                            || "-910031".equals(errorCode)
                            || "-920041".equals(errorCode)
                            || "-920085".equals(errorCode)
                            || "-926404".equals(errorCode)) {
                        // Any of the eight codes above selects the deletion message for the
                        // current direction.
                        if (transType == 0) {
                            msgType = TransferMessage.DEL_SEND_ERR;
                        } else {
                            msgType = TransferMessage.DEL_RECV_ERR;
                        }
                    } else if ("-925415".equals(errorCode)
                            || "-925416".equals(errorCode)) {
                        if (transType == 0) {
                            msgType = TransferMessage.ALBUM_SEND_ERR;
                        } else {
                            msgType = TransferMessage.ALBUM_RECV_ERR;
                        }
                    } else if ("925409".equals(errorCode)
                            || "-925409".equals(errorCode)) {
                        if (transType == 0) {
                            msgType = TransferMessage.SYNC_SEND_ERR;
                        } else {
                            msgType = TransferMessage.SYNC_RECV_ERR;
                        }
                    } else {
                        if (transType == 0) {
                            msgType = TransferMessage.DEFAULT_SEND_ERR;
                        } else {
                            msgType = TransferMessage.DEFAULT_RECV_ERR;
                        }
                    }
                } else if ("ETC".equalsIgnoreCase(errorType)) {
                    // 925401 and -925401 lead to token or ETN messages depending on tokenError.
                    // Other ETC codes then follow the same isSns and direction split as NETWORK.
                    if ("925401".equals(errorCode)
                            || "-925401".equals(errorCode)) {
                        // Example: errorType "etc", code "-925401", tokenError false and transType
                        // 1 give DOWN_ETN_ERR, which shows down_etn_err_msg with deviceName and
                        // the reception-fail icon.
                        if (tokenError) {
                            if (transType == 0) {
                                msgType = TransferMessage.UP_TOKEN_ERR;
                            } else {
                                msgType = TransferMessage.DOWN_TOKEN_ERR;
                            }
                        } else {
                            if (transType == 0) {
                                msgType = TransferMessage.UP_ETN_ERR;
                            } else {
                                msgType = TransferMessage.DOWN_ETN_ERR;
                            }
                        }
                    } else if (isSns) {
                        if ("925418".equals(errorCode)) {
                            msgType = TransferMessage.SNS_FLICKR_ERR;
                        } else {
                            msgType = TransferMessage.CMN_SNS_ERR;
                        }
                    } else if (transType == 0) {
                        msgType = TransferMessage.CMN_SEND_ERR;
                    } else {
                        msgType = TransferMessage.CMN_RECV_ERR;
                    }
                } else if ("ETC_NORETRY".equalsIgnoreCase(errorType)) {
                    // This is the same token/ETN choice as ETC, but other codes go straight to the
                    // default error instead of the SNS or common one.
                    if ("925401".equals(errorCode)
                            || "-925401".equals(errorCode)) {
                        if (tokenError) {
                            if (transType == 0) {
                                msgType = TransferMessage.UP_TOKEN_ERR;
                            } else {
                                msgType = TransferMessage.DOWN_TOKEN_ERR;
                            }
                        } else {
                            if (transType == 0) {
                                msgType = TransferMessage.UP_ETN_ERR;
                            } else {
                                msgType = TransferMessage.DOWN_ETN_ERR;
                            }
                        }
                    } else {
                        if (transType == 0) {
                            msgType = TransferMessage.DEFAULT_SEND_ERR;
                        } else {
                            msgType = TransferMessage.DEFAULT_RECV_ERR;
                        }
                    }
                } else if ("TIMEOUT"
                        .equalsIgnoreCase(errorType)) {
                    // A timeout has no code checks: SNS transfers get the SNS message, and others
                    // get the common message for their direction.
                    if (isSns) {
                        msgType = TransferMessage.CMN_SNS_ERR;
                    } else if (transType == 0) {
                        msgType = TransferMessage.CMN_SEND_ERR;
                    } else {
                        msgType = TransferMessage.CMN_RECV_ERR;
                    }
                } else if ("TOKEN_EXPIRED".equalsIgnoreCase(errorType)) {
                    // For these four codes, a non-null sourceName selects the D2D_3B0X token
                    // messages; otherwise the direction decides. Any other code uses the
                    // storage-named UP/DOWN token message.
                    if ("-411319".equals(errorCode)
                            || "-920052".equals(errorCode)
                            || "-920015".equals(errorCode)
                            || "SSF-4000".equals(errorCode)) {
                        // sourceName equal to storageName gives S2D_3BOX_TOKEN_ERR, and any other
                        // non-null sourceName gives D2S_3BOX_TOKEN_ERR. transType is not consulted
                        // in this case.
                        if (sourceName != null) {
                            if (sourceName.equals(storageName)) {
                                msgType = TransferMessage.S2D_3BOX_TOKEN_ERR;
                            } else {
                                msgType = TransferMessage.D2S_3BOX_TOKEN_ERR;
                            }
                        } else {
                            if (transType == 0) {
                                msgType = TransferMessage.D2S_TOKEN_ERR;
                            } else {
                                msgType = TransferMessage.S2D_TOKEN_ERR;
                            }
                        }
                    } else {
                        if (transType == 0) {
                            msgType = TransferMessage.UP_TOKEN_ERR;
                        } else {
                            msgType = TransferMessage.DOWN_TOKEN_ERR;
                        }
                    }
                } else if ("STORAGEFULL".equalsIgnoreCase(errorType)) {
                    // Two codes give the SNS storage-full message regardless of direction;
                    // otherwise the direction picks the send or receive full message.
                    if ("35941".equals(errorCode)
                            || "-925413".equals(errorCode)) {
                        msgType = TransferMessage.SNS_FULL_ERR;
                    } else if (transType == 0) {
                        msgType = TransferMessage.SEND_FULL_ERR;
                    } else {
                        msgType = TransferMessage.RECV_FULL_ERR;
                    }
                } else if ("DENIED_USER"
                        .equalsIgnoreCase(errorType)) {
                    // The DENIED_ and UNREACHABLE types map to a single constant each, with no
                    // check of direction or code.
                    msgType = TransferMessage.M2M_USER_ERR;
                } else if ("DENIED_TIMEOUT"
                        .equalsIgnoreCase(errorType)) {
                    msgType = TransferMessage.M2M_TIME_ERR;
                } else if ("DENIED_DUPLICATION"
                        .equalsIgnoreCase(errorType)) {
                    msgType = TransferMessage.M2M_DUPL_ERR;
                } else if ("UNREACHABLE"
                        .equalsIgnoreCase(errorType)) {
                    msgType = TransferMessage.D2D_3BOX_NET_ERR;
                } else {
                    // An unrecognized or null errorType still ends in a default error for the
                    // current direction, so a controller's stopped state always gets an error
                    // message.
                    if (transType == 0) {
                        msgType = TransferMessage.DEFAULT_SEND_ERR;
                    } else {
                        msgType = TransferMessage.DEFAULT_RECV_ERR;
                    }
                }
            } else if (userName != null && !"null".equalsIgnoreCase(userName)) {
                // Each state branch maps requestState as follows: STOPPED gives ERROR, CANCEL
                // gives STOP, COMPLETED gives COMPLETE, and anything else, including null, counts
                // as still in progress.
                if (transType == 0) {
                    if ("STOPPED".equalsIgnoreCase(requestState)) {
                        msgType = TransferMessage.M2M_SEND_ERROR;
                    } else if ("CANCEL".equalsIgnoreCase(requestState)) {
                        msgType = TransferMessage.M2M_SEND_STOP;
                    } else if ("COMPLETED".equalsIgnoreCase(requestState)) {
                        msgType = TransferMessage.M2M_SEND_COMPLETE;
                    } else {
                        msgType = TransferMessage.M2M_SEND;
                    }
                } else if (transType == 1) {
                    if ("STOPPED".equalsIgnoreCase(requestState)) {
                        msgType = TransferMessage.M2M_RECV_ERROR;
                    } else if ("CANCEL".equalsIgnoreCase(requestState)) {
                        msgType = TransferMessage.M2M_RECV_STOP;
                    } else if ("COMPLETED".equalsIgnoreCase(requestState)) {
                        msgType = TransferMessage.M2M_RECV_COMPLETE;
                    } else {
                        msgType = TransferMessage.M2M_RECV;
                    }
                } else {
                    // A transType other than 0 or 1 shows the waiting text with the ongoing flag
                    // and the transport icon.
                    msgType = TransferMessage.WAIT;
                }
            } else {
                if (transType == 0) {
                    // A non-null sourceName selects the D2D_3B0X messages for both directions, so
                    // sends and receives share the same constants and transport icons.
                    if (sourceName != null) {
                        if ("STOPPED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_3B0X_ERROR;
                        } else if ("CANCEL".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_3B0X_STOP;
                        } else if ("COMPLETED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_3B0X_COMPLETE;
                        } else {
                            msgType = TransferMessage.D2D_3B0X;
                        }
                    } else {
                        if ("STOPPED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_SEND_ERROR;
                        } else if ("CANCEL".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_SEND_STOP;
                        } else if ("COMPLETED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_SEND_COMPLETE;
                        } else {
                            msgType = TransferMessage.D2D_SEND;
                        }
                    }
                } else if (transType == 1) {
                    if (sourceName != null) {
                        if ("STOPPED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_3B0X_ERROR;
                        } else if ("CANCEL".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_3B0X_STOP;
                        } else if ("COMPLETED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_3B0X_COMPLETE;
                        } else {
                            msgType = TransferMessage.D2D_3B0X;
                        }
                    } else {
                        if ("STOPPED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_RECV_ERROR;
                        } else if ("CANCEL".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_RECV_STOP;
                        } else if ("COMPLETED".equalsIgnoreCase(requestState)) {
                            msgType = TransferMessage.D2D_RECV_COMPLETE;
                        } else {
                            msgType = TransferMessage.D2D_RECV;
                        }
                    }
                } else {
                    // The same WAIT fallback as in the user branch applies to an unknown
                    // direction.
                    msgType = TransferMessage.WAIT;
                }
            }

            // The chosen constant is logged before its resources are resolved, so a failing lookup
            // can still be traced to its message type.
            Logger.info("x", "msgType : " + msgType);

            String msg = null;
            // Each case resolves a formatted string and replaces the flags value outright, so
            // FLAG_ONGOING_EVENT is cleared on a final state. It also chooses the icon for the
            // direction and outcome: transport or reception, each with fail, cancel and complete
            // variants.
            switch (msgType) {
                case CMN_SEND_ERR:
                    msg = context.getString(R.string.cmn_trans_err_msg);
                    // FLAG_AUTO_CANCEL alone lets the user dismiss the error notification, and it
                    // is removed when tapped.
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case CMN_RECV_ERR:
                    msg = context.getString(R.string.cmn_trans_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case CMN_SNS_ERR:
                    // deviceName fills the message's format placeholder; the format argument order
                    // must match the string resource.
                    msg = context.getString(R.string.cmn_sns_err_msg, this.deviceName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case SNS_FLICKR_ERR:
                    msg = context.getString(R.string.sns_flickr_err_msg, this.deviceName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case FILE_SIZE_ERR:
                    // The arguments are this update's fileName, then deviceName, then the fileSize
                    // given at construction.
                    msg = context.getString(R.string.file_size_err_msg, this.fileName, this.deviceName, this.fileSize);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case FILE_SEND_ERR:
                    msg = context.getString(R.string.file_trans_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case FILE_RECV_ERR:
                    msg = context.getString(R.string.file_trans_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case SEND_NUM_ERR:
                    // fileLimit comes from the constructor and is passed as a String, so the
                    // resource must use a string placeholder for it.
                    msg = context.getString(R.string.file_num_err_msg, this.fileLimit);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case RECV_NUM_ERR:
                    msg = context.getString(R.string.file_num_err_msg, this.fileLimit);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case DEL_SEND_ERR:
                    msg = context.getString(R.string.file_del_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case DEL_RECV_ERR:
                    msg = context.getString(R.string.file_del_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case ALBUM_SEND_ERR:
                    msg = context.getString(R.string.file_album_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case ALBUM_RECV_ERR:
                    msg = context.getString(R.string.file_album_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case SYNC_SEND_ERR:
                    // The sync error names the file passed to this update.
                    msg = context.getString(R.string.file_sync_err_msg, this.fileName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case SYNC_RECV_ERR:
                    msg = context.getString(R.string.file_sync_err_msg, this.fileName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                // WAIT always uses the send-side waiting text and transport icon, whatever the
                // direction.
                case WAIT:
                    msg = context.getString(R.string.trans_wait_msg);
                    this.flags = Notification.FLAG_ONGOING_EVENT;
                    this.icon = R.drawable.system_tray_transport;
                    break;

                case D2D_SEND:
                    // totalFileNum is an int argument here, so the string resource needs an
                    // integer placeholder in that position.
                    msg = context.getString(R.string.send_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = Notification.FLAG_ONGOING_EVENT;
                    this.icon = R.drawable.system_tray_transport;
                    break;

                case D2D_RECV:
                    msg = context.getString(R.string.recv_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = Notification.FLAG_ONGOING_EVENT;
                    this.icon = R.drawable.system_tray_reception;
                    break;

                case D2D_SEND_ERROR:
                    msg = context.getString(R.string.error_send_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case D2D_RECV_ERROR:
                    msg = context.getString(R.string.error_recv_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case D2D_SEND_STOP:
                    msg = context.getString(R.string.stop_send_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_cancel;
                    break;

                case D2D_RECV_STOP:
                    msg = context.getString(R.string.stop_recv_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_cancel;
                    break;

                case D2D_SEND_COMPLETE:
                    msg = context.getString(R.string.complete_send_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_complete;
                    break;

                case D2D_RECV_COMPLETE:
                    msg = context.getString(R.string.complete_recv_d2d_data_msg, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_complete;
                    break;

                case M2M_SEND:
                    // M2M messages take userName first, then deviceName and the file count.
                    msg = context.getString(R.string.send_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = Notification.FLAG_ONGOING_EVENT;
                    this.icon = R.drawable.system_tray_transport;
                    break;

                case M2M_RECV:
                    msg = context.getString(R.string.recv_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = Notification.FLAG_ONGOING_EVENT;
                    this.icon = R.drawable.system_tray_reception;
                    break;

                case M2M_SEND_ERROR:
                    msg = context.getString(R.string.error_send_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case M2M_RECV_ERROR:
                    msg = context.getString(R.string.error_recv_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case M2M_SEND_STOP:
                    msg = context.getString(R.string.stop_send_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_cancel;
                    break;

                case M2M_RECV_STOP:
                    msg = context.getString(R.string.stop_recv_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_cancel;
                    break;

                case M2M_SEND_COMPLETE:
                    msg = context.getString(R.string.complete_send_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_complete;
                    break;

                case M2M_RECV_COMPLETE:
                    msg = context.getString(R.string.complete_recv_m2m_data_msg, this.userName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_complete;
                    break;

                case D2D_3B0X:
                    // D2D_3B0X messages name sourceName first; this case is reached only when
                    // sourceName is non-null.
                    msg = context.getString(R.string.d2d_3box_msg, this.sourceName, this.deviceName, this.totalFileNum);
                    this.flags = Notification.FLAG_ONGOING_EVENT;
                    this.icon = R.drawable.system_tray_transport;
                    break;

                case D2D_3B0X_ERROR:
                    msg = context.getString(R.string.error_d2d_3box_msg, this.sourceName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case D2D_3B0X_STOP:
                    msg = context.getString(R.string.stop_d2d_3box_msg, this.sourceName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_cancel;
                    break;

                case D2D_3B0X_COMPLETE:
                    msg = context.getString(R.string.complete_d2d_3box_msg, this.sourceName, this.deviceName, this.totalFileNum);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_complete;
                    break;

                case D2D_3BOX_NET_ERR:
                    msg = context.getString(R.string.d2d_3box_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case UP_ETN_ERR:
                    msg = context.getString(R.string.up_etn_err_msg, this.deviceName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case DOWN_ETN_ERR:
                    msg = context.getString(R.string.down_etn_err_msg, this.deviceName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case SNS_TIME_ERR:
                    msg = context.getString(R.string.cmn_sns_err_msg, this.deviceName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case SNS_TOKEN_ERR:
                    msg = context.getString(R.string.up_token_err_msg, this.deviceName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case D2S_TOKEN_ERR:
                    msg = context.getString(R.string.d2s_token_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case S2D_TOKEN_ERR:
                    msg = context.getString(R.string.d2s_token_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case D2S_3BOX_TOKEN_ERR:
                    msg = context.getString(R.string.d2s_3box_token_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case S2D_3BOX_TOKEN_ERR:
                    msg = context.getString(R.string.s2d_3box_token_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case UP_TOKEN_ERR:
                    // Token messages that use the storage name come from the fallback code branch
                    // of TOKEN_EXPIRED and from the tokenError path under ETC.
                    msg = context.getString(R.string.up_token_err_msg, this.storageName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case DOWN_TOKEN_ERR:
                    msg = context.getString(R.string.down_token_err_msg, this.storageName);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case SNS_FULL_ERR:
                    msg = context.getString(R.string.sns_full_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case SEND_FULL_ERR:
                    msg = context.getString(R.string.send_full_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case RECV_FULL_ERR:
                    msg = context.getString(R.string.recv_full_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                case M2M_USER_ERR:
                    msg = context.getString(R.string.m2m_user_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case M2M_TIME_ERR:
                    msg = context.getString(R.string.m2m_time_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case M2M_DUPL_ERR:
                    msg = context.getString(R.string.m2m_dupl_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case DEFAULT_SEND_ERR:
                    msg = context.getString(R.string.default_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_transport_fail;
                    break;

                case DEFAULT_RECV_ERR:
                    msg = context.getString(R.string.default_err_msg);
                    this.flags = FLAG_AUTO_CANCEL;
                    this.icon = R.drawable.system_tray_reception_fail;
                    break;

                // Every current constant has its own case, so this path is reached only by a
                // constant added without one. It returns false with the fields updated but flags,
                // icon and views unchanged.
                default:
                    Logger.debug("x", "updateRemoteView - msgType error : " + msgType);
                    return isSuccess;
            }

            // progress in percent
            long ratio = 0;
            // A zero totalSize would divide by zero, so the ratio stays 0; a zero transferredSize
            // gives 0 anyway.
            if (this.totalSize != 0 && this.transferredSize != 0) {
                // Multiplying before dividing keeps integer precision. For example, 1,500,000 of
                // 6,000,000 bytes gives 150,000,000 / 6,000,000 = 25, and 999 of 1,000 gives 99
                // because the division truncates.
                ratio = ((this.transferredSize * 100) / this.totalSize);
            }

            // This is the same condition that chose the errorType branch, so only classified
            // controller errors show their code.
            if ("STOPPED".equalsIgnoreCase(requestState) && isController) {
                // Java string concatenation turns a null errorCode into the text "null" inside the
                // parentheses.
                msg += " (" + errorCode + ")";
            }

            // JELLY BEAN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // remove view for rescreen
                if (bigContentView != null) {
                    // RemoteViews record every setter call as an action, so the views are rebuilt
                    // on each update to keep actions from earlier updates from accumulating.
                    bigContentView.removeAllViews(bigContentView.getLayoutId());
                    bigContentView = null;
                }
                // The new expanded view starts from the layout defaults; the title, icon and
                // progress are applied in the second Jelly Bean block below.
                bigContentView = new RemoteViews(context.getPackageName(), R.layout.notify_layout_jb);
                bigContentView.setViewVisibility(R.id.new_noti_progress_time, View.INVISIBLE); // hide time

                // The cancel button in the expanded view is wired and shown only for a controller,
                // and is removed from the layout otherwise.
                if (isController) {
                    bigContentView.setOnClickPendingIntent(R.id.new_noti_button, cancelIntent);
                    bigContentView.setViewVisibility(R.id.new_noti_button, View.VISIBLE);
                } else {
                    bigContentView.setViewVisibility(R.id.new_noti_button, View.GONE);
                }
            }

            // The collapsed view is rebuilt for the same reason as the expanded one.
            if (contentView != null) {
                contentView.removeAllViews(contentView.getLayoutId());
                contentView = null;
            }
            // Button images are set before the visibility choice, so they are already in place if
            // the buttons are shown.
            contentView = new RemoteViews(context.getPackageName(), R.layout.notify_layout);
            // Two cancel buttons use different drawables. Both fire the same cancelIntent, and
            // new_noti_button1 is always hidden.
            contentView.setImageViewResource(R.id.new_noti_button, R.drawable.noti_button_cancel_m);
            contentView.setImageViewResource(R.id.new_noti_button2, R.drawable.noti_button_cancel);
            // For a controller, new_noti_button and new_noti_button2 are visible and both trigger
            // the cancel broadcast.
            if (isController) {
                contentView.setOnClickPendingIntent(R.id.new_noti_button, cancelIntent);
                contentView.setOnClickPendingIntent(R.id.new_noti_button2, cancelIntent);
                contentView.setViewVisibility(R.id.new_noti_button, View.VISIBLE);
                contentView.setViewVisibility(R.id.new_noti_button1, View.GONE);
                contentView.setViewVisibility(R.id.new_noti_button2, View.VISIBLE);
            } else {
                // Non-controllers get no buttons, so they cannot issue a cancel from the
                // notification.
                contentView.setViewVisibility(R.id.new_noti_button, View.GONE);
                contentView.setViewVisibility(R.id.new_noti_button1, View.GONE);
                contentView.setViewVisibility(R.id.new_noti_button2, View.GONE);
            }

            // common
            contentView.setImageViewResource(R.id.new_noti_icon, icon);
            contentView.setTextViewText(R.id.new_noti_progress_title, msg);
            // The maximum is fixed at 100 and the ratio is cast to int. A transferredSize larger
            // than totalSize would give a value above 100, since nothing clamps it.
            contentView.setProgressBar(R.id.new_noti_progress_progress, 100, (int) ratio, false);
            // The percent label uses the same truncated integer as the progress bar, for example
            // "25%".
            contentView.setTextViewText(R.id.new_noti_progress_percent, (int) ratio + "%");

            // JELLY BEAN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // bigContentView is non-null here because the earlier block runs under the same
                // SDK check and always creates it.
                bigContentView.setImageViewResource(R.id.new_noti_icon, icon);
                bigContentView.setTextViewText(R.id.new_noti_progress_title, msg);
                bigContentView.setProgressBar(R.id.new_noti_progress_progress, 100, (int) ratio, false);
                bigContentView.setTextViewText(R.id.new_noti_progress_percent, (int) ratio + "%");
            }

            // Reached only after every view has been rebuilt, so true means this object is ready
            // to be posted again.
            isSuccess = true;
        } catch (Exception e) {
            // Any failure, such as a missing resource or a format mismatch, is printed and
            // swallowed, and the method returns false. Fields assigned before the failure keep
            // their new values.
            e.printStackTrace();
        }
        // The caller learns only success or failure; the new state lives in this object's flags,
        // icon and views.
        return isSuccess;
    }
}
