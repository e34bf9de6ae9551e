/*
 * Lists the app's menu icons for the iconics library. Each constant takes its glyph from a Font
 * Awesome icon, and its own constant name serves as the icon name. All constants share one
 * FontAwesome typeface, created on first request.
 */
package com.fenvidex.phone2crm.tools;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

/**
 * Значки меню приложения из шрифта Font Awesome
 */
public enum IconMy implements IIcon {
    /**
     * The constant names need not match the glyph's name; for example, faw_settings draws Font
     * Awesome's faw_cog.
     */
    faw_settings(FontAwesome.Icon.faw_cog),
    faw_send(FontAwesome.Icon.faw_paper_plane),
    faw_icon_user_shield(FontAwesome.Icon.faw_user_secret),
    faw_icon_unlock(FontAwesome.Icon.faw_unlock);

    private static ITypeface typeface;
    private final IIcon icon;

    IconMy(IIcon icon) {
        this.icon = icon;
    }

    @Override
    public String getFormattedName() {
        // The name is wrapped in braces, so faw_send gives "{faw_send}".
        return "{" + name() + "}";
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public char getCharacter() {
        return icon.getCharacter();
    }

    @Override
    public ITypeface getTypeface() {
        // The typeface is static, so the first call from any constant creates it and later calls
        // reuse it.
        if (typeface == null)
            typeface = new FontAwesome();
        return typeface;
    }
}
