/*
 * Declares an empty package-private subclass of the QQ SDK's DefaultUiListener that adds no
 * members and overrides nothing.
 */
package com.dratara.app.xgapp.api.third;

import com.tencent.tauth.DefaultUiListener;

class QqDefaultUiListener extends DefaultUiListener {
}
