/*
 * Empty interface whose implementers need only be Parcelable.
 */
package de.syralio.assist.data;

import android.os.Parcelable;

public interface Params extends Parcelable {

}
