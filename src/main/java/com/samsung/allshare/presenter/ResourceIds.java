/*
 * Gives the presenter's screens Java names for resource ids, grouped by resource type and naming
 * style. Nothing is computed: each field is one assignment from R, so renaming or removing a
 * resource breaks compilation here. Several fields in different groups share one id. The lowercase
 * groups (string, drawable, id, layout, anim, menu, color) use R's own names, while the plural
 * groups rename some of those resources and add others.
 */
package com.samsung.allshare.presenter;

/**
 * The presenter's resource ids, all taken from the R that aapt generates from presenter/src/main/res.
 * The screens use three spellings (R-style, camelCase plural, capitalised plural); one resource may
 * stand under several names, e.g. strings.appTitle is string.app_name.
 */
public final class ResourceIds {
    /**
     * Only the nested classes are used; the private constructor keeps anyone from creating an
     * instance of the holder.
     */
    private ResourceIds() {
    }

    /**
     * Field names equal the R.string names one for one, so ResourceIds.string.ok reads like
     * R.string.ok. Several of these ids are also reachable under other names in strings and
     * Strings below.
     */
    public static final class string {
        public static final int action_without_wifi = R.string.action_without_wifi;
        /**
         * Also strings.appTitle, so an edit to this string shows up under both names.
         */
        public static final int app_name = R.string.app_name;
        public static final int app_version = R.string.app_version;
        public static final int audio_count_format = R.string.audio_count_format;
        public static final int cancel = R.string.cancel;
        public static final int connecting = R.string.connecting;
        public static final int connection_failed_message = R.string.connection_failed_message;
        public static final int connection_failed_title = R.string.connection_failed_title;
        public static final int document_title_format = R.string.document_title_format;
        public static final int download_complete = R.string.download_complete;
        public static final int download_progress_format = R.string.download_progress_format;
        public static final int downloading = R.string.downloading;
        public static final int exit = R.string.exit;
        public static final int exit_dialog_cancel = R.string.exit_dialog_cancel;
        public static final int exit_dialog_confirm = R.string.exit_dialog_confirm;
        public static final int exit_dialog_dont_show_again = R.string.exit_dialog_dont_show_again;
        public static final int exit_dialog_message = R.string.exit_dialog_message;
        public static final int exit_title = R.string.exit_title;
        public static final int image_count_format = R.string.image_count_format;
        public static final int incompatible_version_message = R.string.incompatible_version_message;
        public static final int incompatible_version_title = R.string.incompatible_version_title;
        public static final int loading_presentation = R.string.loading_presentation;
        public static final int loading_slide_format = R.string.loading_slide_format;
        /**
         * loading_slide_format and loading_slides_format differ by one letter and are separate
         * strings; check which one a caller uses before editing either.
         */
        public static final int loading_slides_format = R.string.loading_slides_format;
        public static final int magnet_disconnected = R.string.magnet_disconnected;
        /**
         * string.menu_info and id.menu_info share a name but are different resource types with
         * separate ids. Pass this one where text is expected and the id one where a view or menu
         * item id is expected.
         */
        public static final int menu_info = R.string.menu_info;
        public static final int menu_slides = R.string.menu_slides;
        public static final int no_pin = R.string.no_pin;
        public static final int no_presentation_message = R.string.no_presentation_message;
        public static final int no_presentation_title = R.string.no_presentation_title;
        /**
         * Also Strings.ok, the same id.
         */
        public static final int ok = R.string.ok;
        public static final int pen_color = R.string.pen_color;
        public static final int pin_format = R.string.pin_format;
        public static final int pin_min_length_format = R.string.pin_min_length_format;
        public static final int pin_prompt = R.string.pin_prompt;
        public static final int preparing_presentation = R.string.preparing_presentation;
        public static final int presentation_info_title = R.string.presentation_info_title;
        public static final int presentation_starter_title = R.string.presentation_starter_title;
        public static final int presenter_title = R.string.presenter_title;
        public static final int session_ended = R.string.session_ended;
        public static final int session_ended_hint = R.string.session_ended_hint;
        public static final int session_error = R.string.session_error;
        public static final int single_audio_format = R.string.single_audio_format;
        public static final int single_image_format = R.string.single_image_format;
        public static final int slide_number_format = R.string.slide_number_format;
        public static final int too_many_files_format = R.string.too_many_files_format;
        public static final int unsupported_source_title = R.string.unsupported_source_title;
        public static final int waiting_for_participants = R.string.waiting_for_participants;
        public static final int waiting_hint = R.string.waiting_hint;
        public static final int wifi_disabled_message = R.string.wifi_disabled_message;
        /**
         * Two more names point to this id, strings.connectedNetworkMessage and
         * Strings.wifiConnectedFormat, so one edit to the resource changes all three uses.
         */
        public static final int wifi_network_format = R.string.wifi_network_format;
        /**
         * Also strings.notConnectedMessage and Strings.wifiNotConnected.
         */
        public static final int wifi_not_connected = R.string.wifi_not_connected;
        /**
         * Also strings.wifiSettingsLabel. The button views are id.wifi_settings_button and
         * ids.wifiSettingsButton, which are two distinct view ids.
         */
        public static final int wifi_settings = R.string.wifi_settings;
        /**
         * welcome_title and welcome_message follow the wifi entries instead of their alphabetical
         * place. The order has no effect, since each field is read by name.
         */
        public static final int welcome_title = R.string.welcome_title;
        public static final int welcome_message = R.string.welcome_message;
    }

    /**
     * Names match R.drawable. The progress_frame run holds 38 frames numbered from zero, 0 to 37,
     * and Drawables below gives the same 38 ids numbered from one.
     */
    public static final class drawable {
        public static final int action_button_background = R.drawable.action_button_background;
        public static final int action_button_header_background = R.drawable.action_button_header_background;
        public static final int audio_slide = R.drawable.audio_slide;
        public static final int audio_thumbnail = R.drawable.audio_thumbnail;
        public static final int dialog_icon = R.drawable.dialog_icon;
        public static final int progress = R.drawable.progress;
        public static final int progress_frame_0 = R.drawable.progress_frame_0;
        public static final int progress_frame_1 = R.drawable.progress_frame_1;
        public static final int progress_frame_2 = R.drawable.progress_frame_2;
        public static final int progress_frame_3 = R.drawable.progress_frame_3;
        public static final int progress_frame_4 = R.drawable.progress_frame_4;
        public static final int progress_frame_5 = R.drawable.progress_frame_5;
        public static final int progress_frame_6 = R.drawable.progress_frame_6;
        public static final int progress_frame_7 = R.drawable.progress_frame_7;
        public static final int progress_frame_8 = R.drawable.progress_frame_8;
        public static final int progress_frame_9 = R.drawable.progress_frame_9;
        public static final int progress_frame_10 = R.drawable.progress_frame_10;
        public static final int progress_frame_11 = R.drawable.progress_frame_11;
        public static final int progress_frame_12 = R.drawable.progress_frame_12;
        public static final int progress_frame_13 = R.drawable.progress_frame_13;
        public static final int progress_frame_14 = R.drawable.progress_frame_14;
        public static final int progress_frame_15 = R.drawable.progress_frame_15;
        public static final int progress_frame_16 = R.drawable.progress_frame_16;
        public static final int progress_frame_17 = R.drawable.progress_frame_17;
        public static final int progress_frame_18 = R.drawable.progress_frame_18;
        public static final int progress_frame_19 = R.drawable.progress_frame_19;
        public static final int progress_frame_20 = R.drawable.progress_frame_20;
        public static final int progress_frame_21 = R.drawable.progress_frame_21;
        public static final int progress_frame_22 = R.drawable.progress_frame_22;
        public static final int progress_frame_23 = R.drawable.progress_frame_23;
        public static final int progress_frame_24 = R.drawable.progress_frame_24;
        public static final int progress_frame_25 = R.drawable.progress_frame_25;
        public static final int progress_frame_26 = R.drawable.progress_frame_26;
        public static final int progress_frame_27 = R.drawable.progress_frame_27;
        public static final int progress_frame_28 = R.drawable.progress_frame_28;
        public static final int progress_frame_29 = R.drawable.progress_frame_29;
        public static final int progress_frame_30 = R.drawable.progress_frame_30;
        public static final int progress_frame_31 = R.drawable.progress_frame_31;
        public static final int progress_frame_32 = R.drawable.progress_frame_32;
        public static final int progress_frame_33 = R.drawable.progress_frame_33;
        public static final int progress_frame_34 = R.drawable.progress_frame_34;
        public static final int progress_frame_35 = R.drawable.progress_frame_35;
        public static final int progress_frame_36 = R.drawable.progress_frame_36;
        public static final int progress_frame_37 = R.drawable.progress_frame_37;
        public static final int thumb = R.drawable.thumb;
        public static final int thumbnail_placeholder = R.drawable.thumbnail_placeholder;
        public static final int thumbnail_selected = R.drawable.thumbnail_selected;
        public static final int thumbnail_unselected = R.drawable.thumbnail_unselected;
        /**
         * The five signal levels (none, very_low, low, medium, high) are listed alphabetically
         * here, not in signal order.
         */
        public static final int wifi_signal_high = R.drawable.wifi_signal_high;
        public static final int wifi_signal_low = R.drawable.wifi_signal_low;
        public static final int wifi_signal_medium = R.drawable.wifi_signal_medium;
        public static final int wifi_signal_none = R.drawable.wifi_signal_none;
        public static final int wifi_signal_very_low = R.drawable.wifi_signal_very_low;
    }

    /**
     * View and item ids under their R-style names. The ids group below holds a second set of
     * camelCase ids, which are separate resources and not aliases of these.
     */
    public static final class id {
        public static final int action_button = R.id.action_button;
        public static final int color_picker = R.id.color_picker;
        public static final int connecting_view = R.id.connecting_view;
        public static final int download_percent_text = R.id.download_percent_text;
        public static final int exit_dialog_check_box = R.id.exit_dialog_check_box;
        public static final int exit_dialog_text = R.id.exit_dialog_text;
        public static final int header_layout = R.id.header_layout;
        public static final int info_wifi_link_image = R.id.info_wifi_link_image;
        public static final int info_wifi_network_text = R.id.info_wifi_network_text;
        public static final int loading_progress = R.id.loading_progress;
        public static final int loading_status_text = R.id.loading_status_text;
        public static final int loading_text = R.id.loading_text;
        /**
         * menu_info and menu_slides here are ids, distinct from the strings of the same names;
         * menu_pen_color has no string of the same name.
         */
        public static final int menu_info = R.id.menu_info;
        public static final int menu_pen_color = R.id.menu_pen_color;
        public static final int menu_slides = R.id.menu_slides;
        public static final int next_button = R.id.next_button;
        public static final int notice_text = R.id.notice_text;
        public static final int paint_view = R.id.paint_view;
        /**
         * pin_edit_text and show_pin_check_box have camelCase twins, ids.pinEditText and
         * ids.showPinCheckBox. The twins are different ids, so findViewById with one finds only a
         * view declared under that same name.
         */
        public static final int pin_edit_text = R.id.pin_edit_text;
        public static final int pin_text = R.id.pin_text;
        public static final int presentation_source = R.id.presentation_source;
        public static final int presentation_title = R.id.presentation_title;
        public static final int previous_button = R.id.previous_button;
        public static final int previous_slide_image = R.id.previous_slide_image;
        public static final int root_layout = R.id.root_layout;
        public static final int show_pin_check_box = R.id.show_pin_check_box;
        /**
         * Keeps the camelCase spelling of the resource itself, because each field here must name
         * its R field exactly.
         */
        public static final int slideThumbnail = R.id.slideThumbnail;
        public static final int slide_gallery = R.id.slide_gallery;
        public static final int slide_image = R.id.slide_image;
        public static final int slide_number_text = R.id.slide_number_text;
        public static final int status_container = R.id.status_container;
        public static final int status_hint = R.id.status_hint;
        /**
         * status_layout_landscape and status_layout_portrait are view ids, not layouts; the
         * packager's orientation layouts are in Layouts below.
         */
        public static final int status_layout_landscape = R.id.status_layout_landscape;
        public static final int status_layout_portrait = R.id.status_layout_portrait;
        public static final int status_message = R.id.status_message;
        public static final int status_text = R.id.status_text;
        public static final int waiting_progress = R.id.waiting_progress;
        public static final int wifi_link_image = R.id.wifi_link_image;
        public static final int wifi_network_text = R.id.wifi_network_text;
        public static final int wifi_ready_view = R.id.wifi_ready_view;
        public static final int wifi_settings_button = R.id.wifi_settings_button;
    }

    /**
     * Eight layouts under their R names. The item, joiner and search layouts have fields only in
     * layouts, and the packager's two only in Layouts.
     */
    public static final class layout {
        public static final int action_bar_custom = R.layout.action_bar_custom;
        public static final int color_picker_dialog = R.layout.color_picker_dialog;
        public static final int exit_dialog = R.layout.exit_dialog;
        public static final int gallery_thumbnail = R.layout.gallery_thumbnail;
        public static final int info_dialog = R.layout.info_dialog;
        public static final int presentation_starter = R.layout.presentation_starter;
        public static final int presentation_unavailable = R.layout.presentation_unavailable;
        public static final int presenter_activity = R.layout.presenter_activity;
    }

    /**
     * Six animations: next_slide_in pairs with next_slide_out, previous_slide_in with
     * previous_slide_out, and gallery_show with gallery_hide. Each side of a pair is its own id.
     */
    public static final class anim {
        public static final int gallery_hide = R.anim.gallery_hide;
        public static final int gallery_show = R.anim.gallery_show;
        public static final int next_slide_in = R.anim.next_slide_in;
        public static final int next_slide_out = R.anim.next_slide_out;
        public static final int previous_slide_in = R.anim.previous_slide_in;
        public static final int previous_slide_out = R.anim.previous_slide_out;
    }

    public static final class menu {
        public static final int presenter = R.menu.presenter;
    }

    /**
     * The only color. It is also colors.backgroundColor and Colors.presenterBackground: three
     * names for one id, so changing the resource recolors every user of any of them.
     */
    public static final class color {
        public static final int window_background = R.color.window_background;
    }

    /**
     * camelCase aliases. appTitle, connectedNetworkMessage, notConnectedMessage and
     * wifiSettingsLabel repeat ids from string. noNetworkMessage, pinLabelText, searchingMessage
     * and statusAdviceMessage name resources with no field in string, so they are reachable only
     * here.
     */
    public static final class strings {
        public static final int appTitle = R.string.app_name;
        public static final int connectedNetworkMessage = R.string.wifi_network_format;
        public static final int noNetworkMessage = R.string.no_network_message;
        public static final int notConnectedMessage = R.string.wifi_not_connected;
        /**
         * Points to pin_label, a string separate from string.pin_prompt; the field name adds Text,
         * which the resource name lacks.
         */
        public static final int pinLabelText = R.string.pin_label;
        public static final int searchingMessage = R.string.searching_message;
        public static final int statusAdviceMessage = R.string.status_advice_message;
        public static final int wifiSettingsLabel = R.string.wifi_settings;
    }

    /**
     * camelCase view ids that are their own resources. None of them equals an id in id, even where
     * the names look alike, e.g. itemTitle, pinEditText or wifiSettingsButton.
     */
    public static final class ids {
        public static final int itemDescription = R.id.itemDescription;
        public static final int itemThumbnail = R.id.itemThumbnail;
        public static final int itemTitle = R.id.itemTitle;
        public static final int listView = R.id.listView;
        public static final int networkStatusImage = R.id.networkStatusImage;
        public static final int networkStatusText = R.id.networkStatusText;
        public static final int pinEditText = R.id.pinEditText;
        public static final int pinLabel = R.id.pinLabel;
        public static final int progressBar = R.id.progressBar;
        public static final int showPinCheckBox = R.id.showPinCheckBox;
        public static final int sourceView = R.id.sourceView;
        public static final int statusAdviceText = R.id.statusAdviceText;
        public static final int titleView = R.id.titleView;
        public static final int wifiSettingsButton = R.id.wifiSettingsButton;
    }

    /**
     * Three layouts that layout lacks: itemLayout is presentation_item, joinerLayout is
     * presentation_joiner and searchLayout is presentation_search. The field names drop the
     * presentation_ prefix, so search by resource name, not by field name.
     */
    public static final class layouts {
        public static final int itemLayout = R.layout.presentation_item;
        public static final int joinerLayout = R.layout.presentation_joiner;
        public static final int searchLayout = R.layout.presentation_search;
    }

    /**
     * color.window_background under another name.
     */
    public static final class colors {
        public static final int backgroundColor = R.color.window_background;
    }

    /**
     * The capitalised set. ok, wifiConnectedFormat and wifiNotConnected repeat ids from string.
     * The archive, packaging, shortcut and packager title strings have fields only here.
     */
    public static final class Strings {
        public static final int archiveErrorTitle = R.string.archive_error_title;
        public static final int archiveIoError = R.string.archive_io_error;
        public static final int ok = R.string.ok;
        /**
         * Points to packaging_progress_format, not to download_progress_format or
         * loading_slide_format from string, despite the shorter field name.
         */
        public static final int progressFormat = R.string.packaging_progress_format;
        public static final int searchShortcutName = R.string.search_shortcut_name;
        public static final int slidePackagerTitle = R.string.slide_packager_title;
        public static final int wifiConnectedFormat = R.string.wifi_network_format;
        public static final int wifiNotConnected = R.string.wifi_not_connected;
    }

    /**
     * Renumbers the frames from one with two digits: animationFrameNN is progress_frame_(NN-1).
     * For example, animationFrame01 is progress_frame_0 and animationFrame38 is progress_frame_37,
     * so code that maps an index between the two sets must shift it by one.
     */
    public static final class Drawables {
        public static final int animationFrame01 = R.drawable.progress_frame_0;
        public static final int animationFrame02 = R.drawable.progress_frame_1;
        public static final int animationFrame03 = R.drawable.progress_frame_2;
        public static final int animationFrame04 = R.drawable.progress_frame_3;
        public static final int animationFrame05 = R.drawable.progress_frame_4;
        public static final int animationFrame06 = R.drawable.progress_frame_5;
        public static final int animationFrame07 = R.drawable.progress_frame_6;
        public static final int animationFrame08 = R.drawable.progress_frame_7;
        public static final int animationFrame09 = R.drawable.progress_frame_8;
        public static final int animationFrame10 = R.drawable.progress_frame_9;
        public static final int animationFrame11 = R.drawable.progress_frame_10;
        public static final int animationFrame12 = R.drawable.progress_frame_11;
        public static final int animationFrame13 = R.drawable.progress_frame_12;
        public static final int animationFrame14 = R.drawable.progress_frame_13;
        public static final int animationFrame15 = R.drawable.progress_frame_14;
        public static final int animationFrame16 = R.drawable.progress_frame_15;
        public static final int animationFrame17 = R.drawable.progress_frame_16;
        public static final int animationFrame18 = R.drawable.progress_frame_17;
        public static final int animationFrame19 = R.drawable.progress_frame_18;
        public static final int animationFrame20 = R.drawable.progress_frame_19;
        public static final int animationFrame21 = R.drawable.progress_frame_20;
        public static final int animationFrame22 = R.drawable.progress_frame_21;
        public static final int animationFrame23 = R.drawable.progress_frame_22;
        public static final int animationFrame24 = R.drawable.progress_frame_23;
        public static final int animationFrame25 = R.drawable.progress_frame_24;
        public static final int animationFrame26 = R.drawable.progress_frame_25;
        public static final int animationFrame27 = R.drawable.progress_frame_26;
        public static final int animationFrame28 = R.drawable.progress_frame_27;
        public static final int animationFrame29 = R.drawable.progress_frame_28;
        public static final int animationFrame30 = R.drawable.progress_frame_29;
        public static final int animationFrame31 = R.drawable.progress_frame_30;
        public static final int animationFrame32 = R.drawable.progress_frame_31;
        public static final int animationFrame33 = R.drawable.progress_frame_32;
        public static final int animationFrame34 = R.drawable.progress_frame_33;
        public static final int animationFrame35 = R.drawable.progress_frame_34;
        public static final int animationFrame36 = R.drawable.progress_frame_35;
        public static final int animationFrame37 = R.drawable.progress_frame_36;
        public static final int animationFrame38 = R.drawable.progress_frame_37;
        /**
         * The only drawable here with no field in drawable.
         */
        public static final int searchShortcutIcon = R.drawable.search_shortcut_icon;
    }

    /**
     * Four camelCase view ids, separate from both id and ids. wifiStatusIcon and wifiStatusText
     * are not the same ids as id.wifi_link_image and id.wifi_network_text.
     */
    public static final class Ids {
        public static final int animationContainer = R.id.animationContainer;
        public static final int progressText = R.id.progressText;
        public static final int wifiStatusIcon = R.id.wifiStatusIcon;
        public static final int wifiStatusText = R.id.wifiStatusText;
    }

    /**
     * One layout per orientation under two different names, not one name resolved by a layout-land
     * qualifier, so the caller picks between them.
     */
    public static final class Layouts {
        public static final int slidePackagerLandscape = R.layout.slide_packager_landscape;
        public static final int slidePackagerPortrait = R.layout.slide_packager_portrait;
    }

    /**
     * The third name for color.window_background.
     */
    public static final class Colors {
        public static final int presenterBackground = R.color.window_background;
    }
}
