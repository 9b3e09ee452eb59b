/*
 * Maps each drawable resource name to a 32-bit integer ID, so other code can name images, shapes,
 * state selectors and animated drawables through a constant the Java compiler checks, rather than
 * through a string lookup. The class holds nothing but public static final int fields. It has no
 * shared mutable state, no method and no required call order: a caller reads a field and hands the
 * number to an Android resource API that accepts a drawable ID. Every value starts with the same
 * upper 16 bits, 0x7f07, while the lower 16 bits rise by one from field to field. The fields are
 * listed in ascending character order of their names, so ID order and name order agree.
 */
package com.m4399.preload.tiandao;

/**
 * Every field is a compile-time constant, so javac copies its value into each class that reads it
 * instead of loading this class at run time. A changed ID therefore reaches only callers compiled
 * against the changed value, and callers compiled earlier keep the old number.
 */
public final class R$drawable {
	/**
	 * Under the Android resource ID layout of package byte, type byte and 16-bit entry index,
	 * 0x7f070006 splits into 0x7f, 0x07 and entry 0x0006. Every later field shares the first two
	 * parts, so only the entry index tells them apart.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
	public static final int abc_action_bar_item_background_material = 0x7f070007;
	public static final int abc_btn_borderless_material = 0x7f070008;
	public static final int abc_btn_check_material = 0x7f070009;
	/**
	 * A name that extends another sorts directly after it, because the shorter string is a prefix
	 * of the longer one. Here abc_btn_check_material_anim follows abc_btn_check_material, giving
	 * consecutive IDs 0x7f070009 and 0x7f07000a.
	 */
	public static final int abc_btn_check_material_anim = 0x7f07000a;
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000b;
	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000c;
	public static final int abc_btn_colored_material = 0x7f07000d;
	public static final int abc_btn_default_mtrl_shape = 0x7f07000e;
	public static final int abc_btn_radio_material = 0x7f07000f;
	public static final int abc_btn_radio_material_anim = 0x7f070010;
	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070011;
	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070012;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070013;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070014;
	public static final int abc_cab_background_internal_bg = 0x7f070015;
	public static final int abc_cab_background_top_material = 0x7f070016;
	public static final int abc_cab_background_top_mtrl_alpha = 0x7f070017;
	public static final int abc_control_background_material = 0x7f070018;
	public static final int abc_dialog_material_background = 0x7f070019;
	public static final int abc_edit_text_material = 0x7f07001a;
	public static final int abc_ic_ab_back_material = 0x7f07001b;
	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001c;
	public static final int abc_ic_clear_material = 0x7f07001d;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001e;
	public static final int abc_ic_go_search_api_material = 0x7f07001f;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070020;
	public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070021;
	public static final int abc_ic_menu_overflow_material = 0x7f070022;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070023;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070024;
	public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070025;
	public static final int abc_ic_search_api_material = 0x7f070026;
	public static final int abc_ic_star_black_16dp = 0x7f070027;
	public static final int abc_ic_star_black_36dp = 0x7f070028;
	public static final int abc_ic_star_black_48dp = 0x7f070029;
	public static final int abc_ic_star_half_black_16dp = 0x7f07002a;
	public static final int abc_ic_star_half_black_36dp = 0x7f07002b;
	public static final int abc_ic_star_half_black_48dp = 0x7f07002c;
	public static final int abc_ic_voice_search_api_material = 0x7f07002d;
	public static final int abc_item_background_holo_dark = 0x7f07002e;
	public static final int abc_item_background_holo_light = 0x7f07002f;
	public static final int abc_list_divider_material = 0x7f070030;
	public static final int abc_list_divider_mtrl_alpha = 0x7f070031;
	public static final int abc_list_focused_holo = 0x7f070032;
	public static final int abc_list_longpressed_holo = 0x7f070033;
	public static final int abc_list_pressed_holo_dark = 0x7f070034;
	public static final int abc_list_pressed_holo_light = 0x7f070035;
	public static final int abc_list_selector_background_transition_holo_dark = 0x7f070036;
	public static final int abc_list_selector_background_transition_holo_light = 0x7f070037;
	public static final int abc_list_selector_disabled_holo_dark = 0x7f070038;
	public static final int abc_list_selector_disabled_holo_light = 0x7f070039;
	public static final int abc_list_selector_holo_dark = 0x7f07003a;
	public static final int abc_list_selector_holo_light = 0x7f07003b;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003c;
	public static final int abc_popup_background_mtrl_mult = 0x7f07003d;
	public static final int abc_ratingbar_indicator_material = 0x7f07003e;
	public static final int abc_ratingbar_material = 0x7f07003f;
	public static final int abc_ratingbar_small_material = 0x7f070040;
	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070041;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070042;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070043;
	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070044;
	public static final int abc_scrubber_track_mtrl_alpha = 0x7f070045;
	public static final int abc_seekbar_thumb_material = 0x7f070046;
	public static final int abc_seekbar_tick_mark_material = 0x7f070047;
	public static final int abc_seekbar_track_material = 0x7f070048;
	public static final int abc_spinner_mtrl_am_alpha = 0x7f070049;
	public static final int abc_spinner_textfield_background_material = 0x7f07004a;
	public static final int abc_switch_thumb_material = 0x7f07004b;
	public static final int abc_switch_track_mtrl_alpha = 0x7f07004c;
	public static final int abc_tab_indicator_material = 0x7f07004d;
	public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004e;
	public static final int abc_text_cursor_material = 0x7f07004f;
	public static final int abc_text_select_handle_left_mtrl_dark = 0x7f070050;
	public static final int abc_text_select_handle_left_mtrl_light = 0x7f070051;
	public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070052;
	public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070053;
	public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070054;
	public static final int abc_text_select_handle_right_mtrl_light = 0x7f070055;
	public static final int abc_textfield_activated_mtrl_alpha = 0x7f070056;
	public static final int abc_textfield_default_mtrl_alpha = 0x7f070057;
	public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070058;
	public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070059;
	public static final int abc_textfield_search_material = 0x7f07005a;
	public static final int abc_vector_test = 0x7f07005b;
	public static final int avd_hide_password = 0x7f07005c;
	public static final int avd_show_password = 0x7f07005d;
	public static final int btn_checkbox_checked_mtrl = 0x7f07005e;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f07005f;
	public static final int btn_checkbox_unchecked_mtrl = 0x7f070060;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070061;
	public static final int btn_radio_off_mtrl = 0x7f070062;
	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070063;
	public static final int btn_radio_on_mtrl = 0x7f070064;
	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070065;
	public static final int design_bottom_navigation_item_background = 0x7f070066;
	public static final int design_fab_background = 0x7f070067;
	public static final int design_ic_visibility = 0x7f070068;
	public static final int design_ic_visibility_off = 0x7f070069;
	public static final int design_password_eye = 0x7f07006a;
	public static final int design_snackbar_background = 0x7f07006b;
	/**
	 * dialog_patch9_common_edit_blue_bg here (0x7f07006c) and m4399_patch9_common_edit_blue_bg
	 * further down (0x7f070081) share a suffix but are separate entries. Nothing in this class
	 * links fields with similar names, so code that wants one of them must use that exact field.
	 */
	public static final int dialog_patch9_common_edit_blue_bg = 0x7f07006c;
	public static final int dialog_patch9_dialog_title_bg = 0x7f07006d;
	/**
	 * Three fields end in selector_btn_white: this one at 0x7f07006e,
	 * m4399_app_xml_selector_btn_white at 0x7f07007c and m4399_xml_selector_btn_white at
	 * 0x7f07009a. Each is its own ID, so swapping one for another in a caller points it at a
	 * different drawable.
	 */
	public static final int dialog_xml_selector_btn_white = 0x7f07006e;
	public static final int dialog_xml_selector_dialog_button_left = 0x7f07006f;
	public static final int dialog_xml_selector_dialog_button_one = 0x7f070070;
	public static final int dialog_xml_selector_dialog_button_right = 0x7f070071;
	public static final int dialog_xml_selector_dialog_buttons_close = 0x7f070072;
	public static final int dialog_xml_selector_dialog_option_cell_bg = 0x7f070073;
	public static final int dialog_xml_selector_dialog_single_checkbox = 0x7f070074;
	public static final int dialog_xml_selector_text_usability_color = 0x7f070075;
	public static final int dialog_xml_sharp_dialog_bg = 0x7f070076;
	/**
	 * ic_launcher sorts before ic_mtrl_chip_checked_black because 'l' precedes 'm'. Both come
	 * after the whole dialog_ run because "ic" sorts after "dialog".
	 */
	public static final int ic_launcher = 0x7f070077;
	public static final int ic_mtrl_chip_checked_black = 0x7f070078;
	public static final int ic_mtrl_chip_checked_circle = 0x7f070079;
	public static final int ic_mtrl_chip_close_circle = 0x7f07007a;
	public static final int layer_download_progress = 0x7f07007b;
	public static final int m4399_app_xml_selector_btn_white = 0x7f07007c;
	public static final int m4399_patch9_btn_green_nor = 0x7f07007d;
	public static final int m4399_patch9_btn_green_pressed = 0x7f07007e;
	public static final int m4399_patch9_btn_orange_nor = 0x7f07007f;
	public static final int m4399_patch9_btn_orange_pressed = 0x7f070080;
	public static final int m4399_patch9_common_edit_blue_bg = 0x7f070081;
	public static final int m4399_patch9_common_image_loader_blank_default = 0x7f070082;
	public static final int m4399_patch9_common_placeholder_gameicon_default = 0x7f070083;
	public static final int m4399_patch9_loading_dialog_bg = 0x7f070084;
	public static final int m4399_patch9_request_error_bar_bg = 0x7f070085;
	public static final int m4399_patch9_round_tab_selected = 0x7f070086;
	public static final int m4399_patch9_translucent_bg = 0x7f070087;
	public static final int m4399_png_dialog_buttons_close_nor = 0x7f070088;
	public static final int m4399_png_dialog_buttons_close_pressed = 0x7f070089;
	public static final int m4399_png_tabayout_bottom_shade = 0x7f07008a;
	public static final int m4399_selector_nl_f5f5f5_hl_f8f8f8 = 0x7f07008b;
	public static final int m4399_shape_bottom_shade_r20 = 0x7f07008c;
	public static final int m4399_shape_btn_grey_cornor_14 = 0x7f07008d;
	public static final int m4399_shape_btn_grey_cornor_8_f5f5f5 = 0x7f07008e;
	public static final int m4399_shape_btn_grey_cornor_8_f8f8f8 = 0x7f07008f;
	public static final int m4399_shape_btn_grey_cornor_press_14 = 0x7f070090;
	public static final int m4399_shape_r6_border_e5e5e5 = 0x7f070091;
	public static final int m4399_shape_snack_bar_text_bg = 0x7f070092;
	/**
	 * Digits sort before letters. That is why btn_54ba3d_3eb224_border_corner_6 takes 0x7f070093,
	 * ahead of btn_gray at 0x7f070094, even though its name is longer.
	 */
	public static final int m4399_xml_selector_btn_54ba3d_3eb224_border_corner_6 = 0x7f070093;
	public static final int m4399_xml_selector_btn_gray = 0x7f070094;
	public static final int m4399_xml_selector_btn_green = 0x7f070095;
	public static final int m4399_xml_selector_btn_grey_cornor = 0x7f070096;
	public static final int m4399_xml_selector_btn_orange = 0x7f070097;
	public static final int m4399_xml_selector_btn_red = 0x7f070098;
	public static final int m4399_xml_selector_btn_red_new = 0x7f070099;
	public static final int m4399_xml_selector_btn_white = 0x7f07009a;
	public static final int m4399_xml_selector_common_list_cell_bg = 0x7f07009b;
	public static final int m4399_xml_selector_dialog_buttons_close = 0x7f07009c;
	public static final int m4399_xml_selector_indicatorview = 0x7f07009d;
	public static final int m4399_xml_selector_request_error_bar_remove = 0x7f07009e;
	public static final int m4399_xml_shape_download_progressbar_bg = 0x7f07009f;
	/**
	 * mtrl_snackbar_background follows the whole m4399_ run because the character '4' sorts before
	 * 't'. The same byte-wise comparison puts '_' before lower-case letters, which is why the
	 * abc_text_ names above precede the abc_textfield_ names.
	 */
	public static final int mtrl_snackbar_background = 0x7f0700a0;
	public static final int mtrl_tabs_default_indicator = 0x7f0700a1;
	public static final int navigation_empty_icon = 0x7f0700a2;
	/**
	 * In the notification_ run, shorter names come before their extensions. notification_bg
	 * (0x7f0700a4) comes first, then notification_bg_low (0x7f0700a5) with its _normal and
	 * _pressed variants, then notification_bg_normal (0x7f0700a8).
	 */
	public static final int notification_action_background = 0x7f0700a3;
	public static final int notification_bg = 0x7f0700a4;
	public static final int notification_bg_low = 0x7f0700a5;
	public static final int notification_bg_low_normal = 0x7f0700a6;
	public static final int notification_bg_low_pressed = 0x7f0700a7;
	public static final int notification_bg_normal = 0x7f0700a8;
	public static final int notification_bg_normal_pressed = 0x7f0700a9;
	public static final int notification_icon_background = 0x7f0700aa;
	public static final int notification_template_icon_bg = 0x7f0700ab;
	public static final int notification_template_icon_low_bg = 0x7f0700ac;
	public static final int notification_tile_bg = 0x7f0700ad;
	public static final int notify_panel_notification_icon_bg = 0x7f0700ae;
	/**
	 * No two fields share a value, because the entry index rises by exactly one on every line. A
	 * reverse lookup from an ID to a name in this class therefore finds at most one field.
	 */
	public static final int shape_download_button_bg_ffa92d = 0x7f0700af;
	public static final int shape_download_progressbar_bg = 0x7f0700b0;
	public static final int shape_download_progressbar_progress_bg = 0x7f0700b1;
	public static final int tooltip_frame_dark = 0x7f0700b2;
	public static final int tooltip_frame_light = 0x7f0700b3;
	/**
	 * This is the last and highest entry: 0xb4 minus the first index 0x06 is 174, so transparent
	 * is the 175th field and the range 0x7f070006 to 0x7f0700b4 has no gaps. If a name were
	 * inserted under this dense, name-sorted layout, every field sorting after it would move up by
	 * one. Callers compiled with the old values would then point at the wrong drawables until
	 * rebuilt.
	 */
	public static final int transparent = 0x7f0700b4;
}
