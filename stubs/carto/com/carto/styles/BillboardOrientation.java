// Stand-in for the Carto Mobile SDK's BillboardOrientation enum.
package com.carto.styles;

public enum BillboardOrientation {
    BILLBOARD_ORIENTATION_FACE_CAMERA, BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND, BILLBOARD_ORIENTATION_GROUND
}
