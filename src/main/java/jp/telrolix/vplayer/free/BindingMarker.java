/*
 * Empty class that carries the data binding build-info annotation.
 */
package jp.telrolix.vplayer.free;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class BindingMarker {

}
