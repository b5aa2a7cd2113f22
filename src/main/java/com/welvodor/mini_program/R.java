package com.welvodor.mini_program;

public final class R {

    public static final class anim {
        public static int push_up_in = 2130772000;

        private anim() {
        }
    }

    public static final class array {
        public static int send_emoji_item_format = 2130903040;
        public static int send_img_item = 2130903041;
        public static int send_music_item = 2130903042;
        public static int send_video_item = 2130903043;
        public static int send_webpage_item = 2130903044;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int darkgrey = 2131099702;
        public static int grey = 2131099752;
        public static int lightgrey = 2131099755;
        public static int lightransparent = 2131099756;
        public static int mm_actbtn_text = 2131100172;
        public static int mm_btn_text = 2131100173;
        public static int mm_choice_text_color = 2131100174;
        public static int mm_hyper_text = 2131100175;
        public static int mm_list_textcolor_one = 2131100176;
        public static int mm_list_textcolor_time = 2131100177;
        public static int mm_list_textcolor_two = 2131100178;
        public static int mm_pref_summary = 2131100179;
        public static int mm_pref_title = 2131100180;
        public static int mm_style_one_btn_text = 2131100181;
        public static int mm_style_two_btn_text = 2131100182;
        public static int mm_title_btn_text = 2131100183;
        public static int navpage = 2131100235;
        public static int semitransparent = 2131100254;
        public static int toasterro = 2131100264;
        public static int transparent = 2131100267;
        public static int white = 2131100268;

        private color() {
        }
    }

    public static final class dimen {
        public static int BasicTextSize = 2131165184;
        public static int ChattingContentMinHeight = 2131165185;
        public static int ChattingTextSize = 2131165186;
        public static int ConversationItemHeight = 2131165187;
        public static int LargeAvatarSize = 2131165188;
        public static int LargeTextSize = 2131165189;
        public static int LargestTextSize = 2131165190;
        public static int PreferenceItemHeight = 2131165191;
        public static int SmallTextSize = 2131165192;
        public static int SmallerTextSize = 2131165193;
        public static int TitleTextSize = 2131165194;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int btn_check_off_disable = 2131230807;
        public static int btn_check_off_normal = 2131230808;
        public static int btn_check_on_disable = 2131230809;
        public static int btn_check_on_normal = 2131230810;
        public static int btn_style_alert_dialog_background = 2131230819;
        public static int btn_style_alert_dialog_button = 2131230820;
        public static int btn_style_alert_dialog_button_normal = 2131230821;
        public static int btn_style_alert_dialog_button_pressed = 2131230822;
        public static int btn_style_alert_dialog_cancel = 2131230823;
        public static int btn_style_alert_dialog_cancel_normal = 2131230824;
        public static int btn_style_alert_dialog_special = 2131230825;
        public static int btn_style_alert_dialog_special_normal = 2131230826;
        public static int btn_style_alert_dialog_special_pressed = 2131230827;
        public static int btn_style_one = 2131230828;
        public static int btn_style_one_disabled = 2131230829;
        public static int btn_style_one_focused = 2131230830;
        public static int btn_style_one_normal = 2131230831;
        public static int btn_style_one_pressed = 2131230832;
        public static int ic_dialog_alert = 2131230846;
        public static int ic_dialog_long_click = 2131230847;
        public static int ic_launcher = 2131230849;
        public static int ic_preference_first_normal = 2131230857;
        public static int ic_preference_first_pressed = 2131230858;
        public static int ic_preference_last_normal = 2131230859;
        public static int ic_preference_last_pressed = 2131230860;
        public static int ic_preference_normal = 2131230861;
        public static int ic_preference_one_normal = 2131230862;
        public static int ic_preference_one_pressed = 2131230863;
        public static int ic_preference_pressed = 2131230864;
        public static int ic_preference_single_normal = 2131230865;
        public static int ic_preference_single_pressed = 2131230866;
        public static int ic_preference_top_normal = 2131230867;
        public static int ic_preference_top_pressed = 2131230868;
        public static int list_selector_background = 2131230870;
        public static int mm_checkbox_btn = 2131230889;
        public static int mm_checkbox_mini = 2131230890;
        public static int mm_checkbox_mini_checked = 2131230891;
        public static int mm_checkbox_mini_normal = 2131230892;
        public static int mm_edit = 2131230893;
        public static int mm_edit_focused = 2131230894;
        public static int mm_edit_normal = 2131230895;
        public static int mm_listitem_disable = 2131230896;
        public static int mm_listitem_normal = 2131230897;
        public static int mm_listitem_pressed = 2131230898;
        public static int mm_submenu = 2131230899;
        public static int mm_submenu_normal = 2131230900;
        public static int mm_submenu_pressed = 2131230901;
        public static int mm_title_act_btn_disable = 2131230902;
        public static int mm_title_act_btn_focused = 2131230903;
        public static int mm_title_act_btn_normal = 2131230904;
        public static int mm_title_act_btn_pressed = 2131230905;
        public static int mm_title_back_focused = 2131230906;
        public static int mm_title_back_normal = 2131230907;
        public static int mm_title_back_pressed = 2131230908;
        public static int mm_title_bg = 2131230909;
        public static int mm_title_btn_back = 2131230910;
        public static int mm_title_btn_focused = 2131230911;
        public static int mm_title_btn_normal = 2131230912;
        public static int mm_title_btn_pressed = 2131230913;
        public static int mm_title_btn_right = 2131230914;
        public static int mm_trans = 2131230915;
        public static int preference_first_item = 2131230940;
        public static int preference_item = 2131230941;
        public static int preference_last_item = 2131230942;
        public static int preference_one_item = 2131230944;
        public static int send_img = 2131230945;
        public static int send_music_thumb = 2131230946;

        private drawable() {
        }
    }

    public static final class id {
        public static int authcode_change_btn = 2131296337;
        public static int authcode_et = 2131296338;
        public static int authcode_iv = 2131296339;
        public static int check_subscribe_message_btn = 2131296365;
        public static int city = 2131296375;
        public static int content = 2131296384;
        public static int content_list = 2131296386;
        public static int content_ll = 2131296387;
        public static int country = 2131296392;
        public static int edittext_container = 2131296426;
        public static int firstDomainMail = 2131296441;
        public static int get_appdata = 2131296450;
        public static int get_img = 2131296451;
        public static int get_info = 2131296452;
        public static int get_music = 2131296453;
        public static int get_text = 2131296454;
        public static int get_token = 2131296455;
        public static int get_video = 2131296456;
        public static int get_webpage = 2131296457;
        public static int goto_send_btn = 2131296461;
        public static int goto_subscribe_message_btn = 2131296462;
        public static int goto_subscribe_mini_program_msg_btn = 2131296463;
        public static int group = 2131296466;
        public static int headimg = 2131296471;
        public static int icon_preference_imageview = 2131296480;
        public static int image_iv = 2131296485;
        public static int info_wv = 2131296487;
        public static int jump_to_offline_pay = 2131296494;
        public static int launch_wx_btn = 2131296496;
        public static int mini_program_appid_et = 2131296530;
        public static int mm_body_sv = 2131296531;
        public static int mm_preference_ll_id = 2131296532;
        public static int mm_root_view = 2131296533;
        public static int mm_trans_layer = 2131296534;
        public static int nav_title = 2131296566;
        public static int nickname = 2131296575;
        public static int popup_layout = 2131296598;
        public static int popup_text = 2131296599;
        public static int province = 2131296607;
        public static int refresh_mini_pb = 2131296612;
        public static int reg_btn = 2131296613;
        public static int reserved_et = 2131296615;
        public static int result_tv = 2131296616;
        public static int scene_et = 2131296629;
        public static int scope = 2131296630;
        public static int secondDomainMail = 2131296647;
        public static int send_img = 2131296653;
        public static int send_music = 2131296654;
        public static int send_text = 2131296655;
        public static int send_video = 2131296656;
        public static int send_webpage = 2131296657;
        public static int sendrequest = 2131296658;
        public static int sendrequest_content = 2131296659;
        public static int sendrequest_tip = 2131296660;
        public static int sex = 2131296661;
        public static int subscribe_message_btn = 2131296695;
        public static int target_scene_favorite = 2131296713;
        public static int target_scene_session = 2131296714;
        public static int target_scene_timeline = 2131296715;
        public static int templateid_et = 2131296716;
        public static int text_tv = 2131296731;
        public static int thirdDomainMail = 2131296738;
        public static int title = 2131296740;
        public static int title_btn = 2131296742;
        public static int title_btn1 = 2131296743;
        public static int title_btn4 = 2131296744;
        public static int title_btn_iv = 2131296745;
        public static int title_btn_tv = 2131296746;
        public static int unregister = 2131296764;

        private id() {
        }
    }

    public static final class layout {
        public static int alert_dialog_menu_layout = 2131492893;
        public static int alert_dialog_menu_list_layout = 2131492894;
        public static int alert_dialog_menu_list_layout_cancel = 2131492895;
        public static int alert_dialog_menu_list_layout_special = 2131492896;
        public static int alert_dialog_menu_list_layout_title = 2131492897;
        public static int get_from_wx = 2131492917;
        public static int image_button = 2131492919;
        public static int main = 2131492926;
        public static int mm_activity = 2131492941;
        public static int mm_example_ui = 2131492942;
        public static int mm_preference = 2131492943;
        public static int mm_preference_catalog = 2131492944;
        public static int mm_preference_checkbox = 2131492945;
        public static int mm_preference_child = 2131492946;
        public static int mm_preference_content_choice = 2131492947;
        public static int mm_preference_content_domainmail = 2131492948;
        public static int mm_preference_content_domainmaillist = 2131492949;
        public static int mm_preference_content_keyvalue = 2131492950;
        public static int mm_preference_dialog_edittext = 2131492951;
        public static int mm_preference_image = 2131492952;
        public static int mm_preference_info = 2131492953;
        public static int mm_preference_list_content = 2131492954;
        public static int mm_preference_null = 2131492955;
        public static int mm_preference_screen = 2131492956;
        public static int mm_preference_self_vuser = 2131492957;
        public static int mm_preference_submenu = 2131492958;
        public static int mm_preference_widget_empty = 2131492959;
        public static int mm_title = 2131492960;
        public static int security_image = 2131493013;
        public static int send_to_wx = 2131493017;
        public static int sendrequest_dialog = 2131493018;
        public static int show_from_wx = 2131493019;
        public static int subscribe_message = 2131493020;
        public static int subscribe_mini_program_msg = 2131493021;
        public static int user_info_ui = 2131493038;
        public static int webalert = 2131493039;

        private layout() {
        }
    }

    public static final class string {
        public static int app_back = 2131755155;
        public static int app_cancel = 2131755156;
        public static int app_continue = 2131755157;
        public static int app_delete = 2131755158;
        public static int app_edit = 2131755159;
        public static int app_find = 2131755160;
        public static int app_finish = 2131755161;
        public static int app_name = 2131755162;
        public static int app_nextstep = 2131755163;
        public static int app_ok = 2131755164;
        public static int app_prevstep = 2131755165;
        public static int app_save = 2131755166;
        public static int app_send = 2131755167;
        public static int app_set = 2131755168;
        public static int app_share = 2131755169;
        public static int app_tip = 2131755170;
        public static int applet_seccode_fail_tip = 2131755173;
        public static int applet_seccode_tip = 2131755174;
        public static int applet_secimg_change = 2131755175;
        public static int applet_secimg_title = 2131755176;
        public static int auth = 2131755177;
        public static int cancel_auth = 2131755187;
        public static int check_subscribe_message = 2131755191;
        public static int check_timeline_supported = 2131755192;
        public static int enter = 2131755198;
        public static int errcode_cancel = 2131755199;
        public static int errcode_deny = 2131755200;
        public static int errcode_success = 2131755201;
        public static int errcode_unknown = 2131755202;
        public static int errcode_unsupported = 2131755203;
        public static int fmt_afternoon = 2131755221;
        public static int fmt_date = 2131755222;
        public static int fmt_datetime = 2131755223;
        public static int fmt_dawn = 2131755224;
        public static int fmt_evening = 2131755225;
        public static int fmt_iap_err = 2131755226;
        public static int fmt_in60min = 2131755227;
        public static int fmt_justnow = 2131755228;
        public static int fmt_longdate = 2131755229;
        public static int fmt_longtime = 2131755230;
        public static int fmt_morning = 2131755231;
        public static int fmt_noon = 2131755232;
        public static int fmt_patime = 2131755233;
        public static int fmt_pre_yesterday = 2131755234;
        public static int get_from_wx_title = 2131755235;
        public static int get_token_from_weixin = 2131755236;
        public static int get_userInfo_from_weixin = 2131755237;
        public static int goto_send = 2131755238;
        public static int headimg = 2131755239;
        public static int hello = 2131755240;
        public static int input_mini_program_appid = 2131755252;
        public static int is_timeline = 2131755253;
        public static int jump_to_offline_pay = 2131755255;
        public static int launch_wx = 2131755256;
        public static int qrcode_scanned = 2131755356;
        public static int qrcode_wait_for_scan = 2131755357;
        public static int receive = 2131755358;
        public static int reg = 2131755359;
        public static int register_as_weixin_app_sender = 2131755360;
        public static int result_json_decode_err = 2131755361;
        public static int result_network_err = 2131755362;
        public static int result_normal_err = 2131755363;
        public static int result_succ = 2131755364;
        public static int result_timeout_err = 2131755365;
        public static int result_user_cancel = 2131755366;
        public static int send_img = 2131755368;
        public static int send_img_file_not_exist = 2131755369;
        public static int send_music = 2131755370;
        public static int send_pic = 2131755371;
        public static int send_text = 2131755372;
        public static int send_text_default = 2131755373;
        public static int send_to_wx_title = 2131755374;
        public static int send_video = 2131755375;
        public static int send_webpage = 2131755376;
        public static int share_appdata_to_weixin = 2131755377;
        public static int share_music_to_weixin = 2131755378;
        public static int share_pic_to_weixin = 2131755379;
        public static int share_text_default = 2131755380;
        public static int share_text_to_weixin = 2131755381;
        public static int share_url_to_weixin = 2131755382;
        public static int share_video_to_weixin = 2131755383;
        public static int show_from_wx_tip = 2131755384;
        public static int show_from_wx_title = 2131755385;
        public static int subscribe_message = 2131755387;
        public static int subscribe_mini_program = 2131755388;
        public static int target_scene = 2131755391;
        public static int target_scene_favorite = 2131755392;
        public static int target_scene_session = 2131755393;
        public static int target_scene_timeline = 2131755394;
        public static int unregister_from_weixin = 2131755395;
        public static int verify_password_null_tip = 2131755398;

        private string() {
        }
    }

    public static final class style {
        public static int ChattingUIContent = 2131820822;
        public static int ChattingUIFMessageText = 2131820823;
        public static int ChattingUIMailSenderText = 2131820824;
        public static int ChattingUISenderText = 2131820825;
        public static int ChattingUISplit = 2131820826;
        public static int ChattingUISystem = 2131820827;
        public static int ChattingUIText = 2131820828;
        public static int ChattingUIThumbnail = 2131820829;
        public static int ChattingUIVoiceLength = 2131820830;
        public static int ChattingUIWordCount = 2131820831;
        public static int ChoicePreferenceButton = 2131820832;
        public static int DataSheetAnimation = 2131820833;
        public static int HyperText = 2131820835;
        public static int MMBlock = 2131820837;
        public static int MMBody = 2131820838;
        public static int MMBriefText = 2131820839;
        public static int MMButton = 2131820840;
        public static int MMCheckBox = 2131820841;
        public static int MMDivider = 2131820842;
        public static int MMEditText = 2131820843;
        public static int MMFontEmptyMsgLarge = 2131820844;
        public static int MMFontPreferenceLarge = 2131820845;
        public static int MMFontPreferenceProfile = 2131820846;
        public static int MMFontPreferenceSmall = 2131820847;
        public static int MMFontPreferenceSummary = 2131820848;
        public static int MMFontTimeInList = 2131820849;
        public static int MMFontTipInList = 2131820850;
        public static int MMFontTitleInList = 2131820851;
        public static int MMFooter = 2131820852;
        public static int MMFriendListItem = 2131820853;
        public static int MMLabel = 2131820854;
        public static int MMLabelSplit = 2131820855;
        public static int MMLine = 2131820856;
        public static int MMLineActionButton = 2131820857;
        public static int MMLineButton = 2131820858;
        public static int MMLineEditPass = 2131820859;
        public static int MMLineEditText = 2131820860;
        public static int MMLineLabel = 2131820861;
        public static int MMListCatalog = 2131820862;
        public static int MMListItem = 2131820863;
        public static int MMListView = 2131820864;
        public static int MMLogin = 2131820865;
        public static int MMMultiLineEditText = 2131820866;
        public static int MMPreference = 2131820867;
        public static int MMPreferenceScreen = 2131820876;
        public static int MMPreferenceTextLarge = 2131820877;
        public static int MMPreferenceTextSmall = 2131820878;
        public static int MMPreference_Catagory = 2131820868;
        public static int MMPreference_CheckBoxPreference = 2131820869;
        public static int MMPreference_Child = 2131820870;
        public static int MMPreference_DialogPreference = 2131820871;
        public static int MMPreference_DialogPreference_EditTextPreference = 2131820872;
        public static int MMPreference_DialogPreference_YesNoPreference = 2131820873;
        public static int MMPreference_Information = 2131820874;
        public static int MMPreference_RingtonePreference = 2131820875;
        public static int MMScroll = 2131820879;
        public static int MMSplit = 2131820880;
        public static int MMTheme_Basic = 2131820881;
        public static int MMTheme_DataSheet = 2131820882;
        public static int MMTheme_Launcher = 2131820883;
        public static int MMTheme_Preference = 2131820884;
        public static int MMTheme_Search = 2131820885;
        public static int MMTitle = 2131820886;
        public static int MMTitleButton = 2131820887;
        public static int MMToolbarButton = 2131820888;
        public static int NavPage = 2131820908;
        public static int noBgFullScreen = 2131821663;

        private style() {
        }
    }

    private R() {
    }
}
