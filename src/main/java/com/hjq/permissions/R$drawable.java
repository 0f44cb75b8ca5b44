/*
 * Holds a flat table of named int constants in a final class that cannot be instantiated, grouped
 * by a shared name prefix such as abc_, btn_, ic_, m3_, material_, mtrl_ and notification_. There
 * is no behaviour or mutable state, so callers only read the constants. Each constant is a static
 * final int initialised with a literal, so javac treats it as a compile-time constant and copies
 * the number into every class that reads it. Within most groups the values rise by one per entry,
 * and gaps separate the groups. No two constants here share a value.
 */
package com.hjq.permissions;

/**
 * Declared final with only a private constructor, so it cannot be subclassed or instantiated from
 * outside, and all access goes through the static fields. Changing a number here does not update
 * classes already compiled against the old value, because the literal was inlined into them. Those
 * callers must be recompiled as well.
 */
public final class R$drawable {

    /**
     * Listed first, although its value is out of step with the rest: 2131232525 falls between
     * mtrl_tabs_default_indicator (2131232522) and notification_action_background (2131232526).
     * Source order has no effect because each field gets its own literal, so moving this line
     * would not change any value.
     */
    public static final int navigation_empty_icon = 2131232525;
    /**
     * The abc_ run is contiguous. It starts at 2131231419 here and ends at 2131231497 for
     * abc_vector_test, which is 78 steps for 79 fields, so each field in this block is exactly one
     * more than the one above it. Inserting a field in the middle without renumbering those after
     * it would break that pattern. A duplicated value would make two names indistinguishable to
     * any code that compares them.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131231419;
    public static final int abc_action_bar_item_background_material = 2131231420;
    public static final int abc_btn_borderless_material = 2131231421;
    public static final int abc_btn_check_material = 2131231422;
    public static final int abc_btn_check_material_anim = 2131231423;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131231424;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131231425;
    public static final int abc_btn_colored_material = 2131231426;
    public static final int abc_btn_default_mtrl_shape = 2131231427;
    public static final int abc_btn_radio_material = 2131231428;
    public static final int abc_btn_radio_material_anim = 2131231429;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131231430;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131231431;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131231432;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131231433;
    public static final int abc_cab_background_internal_bg = 2131231434;
    public static final int abc_cab_background_top_material = 2131231435;
    public static final int abc_cab_background_top_mtrl_alpha = 2131231436;
    public static final int abc_control_background_material = 2131231437;
    public static final int abc_dialog_material_background = 2131231438;
    public static final int abc_edit_text_material = 2131231439;
    public static final int abc_ic_ab_back_material = 2131231440;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131231441;
    public static final int abc_ic_clear_material = 2131231442;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131231443;
    public static final int abc_ic_go_search_api_material = 2131231444;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131231445;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131231446;
    public static final int abc_ic_menu_overflow_material = 2131231447;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131231448;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131231449;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131231450;
    public static final int abc_ic_search_api_material = 2131231451;
    public static final int abc_ic_voice_search_api_material = 2131231452;
    public static final int abc_item_background_holo_dark = 2131231453;
    public static final int abc_item_background_holo_light = 2131231454;
    public static final int abc_list_divider_material = 2131231455;
    public static final int abc_list_divider_mtrl_alpha = 2131231456;
    public static final int abc_list_focused_holo = 2131231457;
    public static final int abc_list_longpressed_holo = 2131231458;
    public static final int abc_list_pressed_holo_dark = 2131231459;
    public static final int abc_list_pressed_holo_light = 2131231460;
    public static final int abc_list_selector_background_transition_holo_dark = 2131231461;
    public static final int abc_list_selector_background_transition_holo_light = 2131231462;
    public static final int abc_list_selector_disabled_holo_dark = 2131231463;
    public static final int abc_list_selector_disabled_holo_light = 2131231464;
    public static final int abc_list_selector_holo_dark = 2131231465;
    public static final int abc_list_selector_holo_light = 2131231466;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131231467;
    public static final int abc_popup_background_mtrl_mult = 2131231468;
    public static final int abc_ratingbar_indicator_material = 2131231469;
    public static final int abc_ratingbar_material = 2131231470;
    public static final int abc_ratingbar_small_material = 2131231471;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131231472;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131231473;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131231474;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131231475;
    public static final int abc_scrubber_track_mtrl_alpha = 2131231476;
    public static final int abc_seekbar_thumb_material = 2131231477;
    public static final int abc_seekbar_tick_mark_material = 2131231478;
    public static final int abc_seekbar_track_material = 2131231479;
    public static final int abc_spinner_mtrl_am_alpha = 2131231480;
    public static final int abc_spinner_textfield_background_material = 2131231481;
    public static final int abc_star_black_48dp = 2131231482;
    public static final int abc_star_half_black_48dp = 2131231483;
    public static final int abc_switch_thumb_material = 2131231484;
    public static final int abc_switch_track_mtrl_alpha = 2131231485;
    public static final int abc_tab_indicator_material = 2131231486;
    public static final int abc_tab_indicator_mtrl_alpha = 2131231487;
    public static final int abc_text_cursor_material = 2131231488;
    public static final int abc_text_select_handle_left_mtrl = 2131231489;
    public static final int abc_text_select_handle_middle_mtrl = 2131231490;
    public static final int abc_text_select_handle_right_mtrl = 2131231491;
    public static final int abc_textfield_activated_mtrl_alpha = 2131231492;
    public static final int abc_textfield_default_mtrl_alpha = 2131231493;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131231494;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131231495;
    public static final int abc_textfield_search_material = 2131231496;
    public static final int abc_vector_test = 2131231497;

    /**
     * These two follow abc_vector_test after a gap of three, since 2131231498 to 2131231500 are
     * not assigned in this class. The first value of a group therefore cannot be derived from the
     * last value of the group before it.
     */
    public static final int avd_hide_password = 2131231501;
    public static final int avd_show_password = 2131231502;

    /**
     * The checkbox entries take 2131231528 to 2131231531 in order. Neighbouring lines in the
     * source are not always neighbouring numbers, as the radio entries below show.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231528;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231529;
    public static final int btn_checkbox_unchecked_mtrl = 2131231530;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231531;
    /**
     * The radio entries run from 2131231543 to 2131231546, twelve above the last checkbox value of
     * 2131231531. They still ascend by one per line in the order off, off-to-on, on, on-to-off.
     */
    public static final int btn_radio_off_mtrl = 2131231543;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231544;
    public static final int btn_radio_on_mtrl = 2131231545;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231546;

    /**
     * Five consecutive values, 2131231582 to 2131231586, one per design_ field in the order
     * listed.
     */
    public static final int design_fab_background = 2131231582;
    public static final int design_ic_visibility = 2131231583;
    public static final int design_ic_visibility_off = 2131231584;
    public static final int design_password_eye = 2131231585;
    public static final int design_snackbar_background = 2131231586;

    /**
     * The ic_ group is sparse. After 2131231603 it jumps to 2131231617 and runs to 2131231622,
     * then takes single values such as 2131231627, 2131231629 and 2131231663, before short runs
     * starting at 2131231667 and 2131231675. Ascending order still holds, which makes a duplicate
     * easy to spot by scanning the right-hand column.
     */
    public static final int ic_arrow_back_black_24 = 2131231603;
    public static final int ic_call_answer = 2131231617;
    public static final int ic_call_answer_low = 2131231618;
    public static final int ic_call_answer_video = 2131231619;
    public static final int ic_call_answer_video_low = 2131231620;
    public static final int ic_call_decline = 2131231621;
    public static final int ic_call_decline_low = 2131231622;
    public static final int ic_clear_black_24 = 2131231627;
    public static final int ic_clock_black_24dp = 2131231629;
    public static final int ic_keyboard_black_24dp = 2131231663;
    public static final int ic_m3_chip_check = 2131231667;
    public static final int ic_m3_chip_checked_circle = 2131231668;
    public static final int ic_m3_chip_close = 2131231669;
    public static final int ic_mtrl_checked_circle = 2131231675;
    public static final int ic_mtrl_chip_checked_black = 2131231676;
    public static final int ic_mtrl_chip_checked_circle = 2131231677;
    public static final int ic_mtrl_chip_close_circle = 2131231678;
    public static final int ic_search_black_24 = 2131231699;

    /**
     * 2131231793 is skipped between m3_avd_show_password and m3_password_eye. The remaining m3_
     * fields, from 2131231794 to 2131231801, are consecutive.
     */
    public static final int m3_avd_hide_password = 2131231791;
    public static final int m3_avd_show_password = 2131231792;
    public static final int m3_password_eye = 2131231794;
    public static final int m3_popupmenu_background_overlay = 2131231795;
    public static final int m3_radiobutton_ripple = 2131231796;
    public static final int m3_selection_control_ripple = 2131231797;
    public static final int m3_tabs_background = 2131231798;
    public static final int m3_tabs_line_indicator = 2131231799;
    public static final int m3_tabs_rounded_line_indicator = 2131231800;
    public static final int m3_tabs_transparent_background = 2131231801;

    /**
     * Ten consecutive values, from 2131232458 for material_cursor_drawable through 2131232467 for
     * material_ic_menu_arrow_up_black_24dp.
     */
    public static final int material_cursor_drawable = 2131232458;
    public static final int material_ic_calendar_black_24dp = 2131232459;
    public static final int material_ic_clear_black_24dp = 2131232460;
    public static final int material_ic_edit_black_24dp = 2131232461;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131232462;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131232463;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131232464;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131232465;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131232466;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131232467;

    /**
     * The largest contiguous block after the abc_ run: 2131232486 to 2131232522, which is 36 steps
     * for 37 fields. The ten mtrl_switch_thumb fields sit inside it at 2131232510 to 2131232519,
     * so adding one there would shift every later mtrl_ value if the run is to stay contiguous.
     */
    public static final int mtrl_bottomsheet_drag_handle = 2131232486;
    public static final int mtrl_checkbox_button = 2131232487;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131232488;
    public static final int mtrl_checkbox_button_icon = 2131232489;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131232490;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131232491;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131232492;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131232493;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131232494;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131232495;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131232496;
    public static final int mtrl_dialog_background = 2131232497;
    public static final int mtrl_dropdown_arrow = 2131232498;
    public static final int mtrl_ic_arrow_drop_down = 2131232499;
    public static final int mtrl_ic_arrow_drop_up = 2131232500;
    public static final int mtrl_ic_cancel = 2131232501;
    public static final int mtrl_ic_check_mark = 2131232502;
    public static final int mtrl_ic_checkbox_checked = 2131232503;
    public static final int mtrl_ic_checkbox_unchecked = 2131232504;
    public static final int mtrl_ic_error = 2131232505;
    public static final int mtrl_ic_indeterminate = 2131232506;
    public static final int mtrl_navigation_bar_item_background = 2131232507;
    public static final int mtrl_popupmenu_background = 2131232508;
    public static final int mtrl_popupmenu_background_overlay = 2131232509;
    public static final int mtrl_switch_thumb = 2131232510;
    public static final int mtrl_switch_thumb_checked = 2131232511;
    public static final int mtrl_switch_thumb_checked_pressed = 2131232512;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131232513;
    public static final int mtrl_switch_thumb_pressed = 2131232514;
    public static final int mtrl_switch_thumb_pressed_checked = 2131232515;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131232516;
    public static final int mtrl_switch_thumb_unchecked = 2131232517;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131232518;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131232519;
    public static final int mtrl_switch_track = 2131232520;
    public static final int mtrl_switch_track_decoration = 2131232521;
    public static final int mtrl_tabs_default_indicator = 2131232522;

    /**
     * Runs from 2131232526 to 2131232533, skips 2131232534, then resumes at 2131232535 for
     * notification_template_icon_bg and continues through 2131232538.
     */
    public static final int notification_action_background = 2131232526;
    public static final int notification_bg = 2131232527;
    public static final int notification_bg_low = 2131232528;
    public static final int notification_bg_low_normal = 2131232529;
    public static final int notification_bg_low_pressed = 2131232530;
    public static final int notification_bg_normal = 2131232531;
    public static final int notification_bg_normal_pressed = 2131232532;
    public static final int notification_icon_background = 2131232533;
    public static final int notification_template_icon_bg = 2131232535;
    public static final int notification_template_icon_low_bg = 2131232536;
    public static final int notification_tile_bg = 2131232537;
    public static final int notify_panel_notification_icon_bg = 2131232538;

    /**
     * Stands alone at 2131232640, more than a hundred above notify_panel_notification_icon_bg
     * (2131232538), with no neighbouring values in this class.
     */
    public static final int test_level_drawable = 2131232640;

    /**
     * These two hold the largest values in the class, 2131232644 and 2131232645, which keeps the
     * whole table in ascending order apart from navigation_empty_icon.
     */
    public static final int tooltip_frame_dark = 2131232644;
    public static final int tooltip_frame_light = 2131232645;

    /**
     * The private, empty constructor only blocks instantiation from outside. Nothing inside the
     * class creates an instance either, so the class serves only as a namespace for its constants
     * and is never used as an object.
     */
    private R$drawable() {
    }
}
