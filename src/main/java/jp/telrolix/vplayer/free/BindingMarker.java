package jp.telrolix.vplayer.free;

import androidx.databinding.e;

/**
 * Holds no members. Its only content is the annotation applied above.
 */
@e
public class BindingMarker {

}
