// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is the map and hands
// out its GoogleMap. Taps on the view go to the map; the view draws the map's lines and markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class SupportMapFragment extends Fragment {
    private MapView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null)
            view = new MapView(inflater.getContext());
        return view;
    }

    public GoogleMap getMap() {
        return view == null ? null : view.map;
    }

    static final class MapView extends View {
        final GoogleMap map = new GoogleMap(this);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            // A plain background stands in for map tiles, so only lines and markers appear on it.
            setBackgroundColor(Color.rgb(226, 236, 214));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the lift of a finger is handled, as a tap at that point, even at the end of a
            // drag. Dragging or pinching never moves the camera, unlike Google Maps' gestures.
            if (event.getAction() == MotionEvent.ACTION_UP)
                map.tap((int) event.getX(), (int) event.getY());
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = map.getProjection();
            for (Polyline line : map.getPolylines()) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                for (int i = 1; i < line.getPoints().size(); i++) {
                    Point a = projection.toScreenLocation(line.getPoints().get(i - 1)), b = projection.toScreenLocation(line.getPoints().get(i));
                    canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                }
            }
            paint.setColor(Color.rgb(200, 40, 40));
            for (Marker marker : map.getMarkers()) {
                Point p = projection.toScreenLocation(marker.getPosition());
                if (marker.getIcon() != null)
                    canvas.drawBitmap(marker.getIcon().bitmap, p.x - marker.getIcon().bitmap.getWidth() / 2f, p.y - marker.getIcon().bitmap.getHeight(), null);
                else
                    canvas.drawCircle(p.x, p.y, 12, paint);
            }
        }
    }
}
