/*
 * Holds integer resource identifiers for four colors as static constants; the private constructor
 * keeps the class from being instantiated.
 */
package androidx.fragment;

public final class R$color {
	
	
	public static final int notification_action_color_filter = 2131034294;
	public static final int notification_icon_bg_color = 2131034295;
	public static final int ripple_material_light = 2131034307;
	public static final int secondary_text_default_material_light = 2131034309;
	
	private R$color() {
	}
}
