/*
 * Describes a group of points with an id, a type and a flagged state. Bounding-box helpers scan
 * every point for the minimum and maximum coordinates, and height, span, the centre and a marker
 * radius are derived from them. Each call rescans the array. getRadius measures a polygon for
 * types other than 1 and the box for type 1, then raises its result to at least
 * GameBoardController.minMarkSizePx.
 */
package game.ui;

import android.graphics.Point;

import com.welnora.finddifference2.GameBoardController;

public class PointCluster {
    private final int id;
    private final int type;
    private boolean flagged;
    private final Point[] points;

    public PointCluster(Point[] points, int id, int type) {
        setFlagged(false);
        this.points = points;
        this.id = id;
        this.type = type;
    }

    /**
     * The flagged argument overwrites the false value set by setFlagged.
     */
    public PointCluster(Point[] points, int id, int type,

                        boolean flagged) {
        setFlagged(false);
        this.points = points;
        this.id = id;
        this.type = type;
        this.flagged = flagged;
    }

    private int maxX() {
        // Starts at Integer.MIN_VALUE, so an empty array returns that value unchanged.
        int i = Integer.MIN_VALUE;
        for (Point point : this.points) {
            i = point.x > i ? point.x : i;
        }
        return i;
    }

    private int maxY() {
        int i = Integer.MIN_VALUE;
        for (Point point : this.points) {
            i = point.y > i ? point.y : i;
        }
        return i;
    }

    private int minX() {
        int i = Integer.MAX_VALUE;
        for (Point point : this.points) {
            i = point.x < i ? point.x : i;
        }
        return i;
    }

    private int minY() {
        int i = Integer.MAX_VALUE;
        for (Point point : this.points) {
            i = point.y < i ? point.y : i;
        }
        return i;
    }

    public int height() {
        int minY = minY();
        return maxY() - minY;
    }

    public int getId() {
        return this.id;
    }

    public Point getCenter() {
        return new Point(getCenterX(), getCenterY());
    }

    public int getCenterX() {
        int minX = minX();
        // Takes the minimum plus half the width, with integer division; for example, minX 3 and
        // maxX 8 give 3 + 5 / 2 = 5.
        return ((maxX() - minX) / 2) + minX;
    }

    public int getCenterY() {
        int minY = minY();
        return ((maxY() - minY) / 2) + minY;
    }

    public Point[] getPoints() {
        return this.points;
    }

    public int getRadius() {
        float span;
        // A type other than 1 treats the points as a closed polygon.
        if (this.type != 1) {
            Point c = getCenter();
            float min = Integer.MAX_VALUE;
            // Twice the shortest distance from the centre to a vertex or to an edge midpoint.
            for (int i = 0; i < this.points.length; i++) {
                int next;
                int nextIndex = i + 1;
                if (nextIndex < this.points.length) {
                    next = nextIndex;
                } else {
                    next = 0;
                }
                // Squared distance from the centre to the midpoint of the edge from point i to
                // next; next wraps to 0 so the last point pairs with the first.
                double dxSquared = Math.pow(((this.points[i].x + this.points[next].x) / 2.0f) - c.x, 2.0d);
                double dySquared = Math.pow(((this.points[i].y + this.points[next].y) / 2.0f) - c.y, 2.0d);
                float current = min;

                // Each distance is truncated to an int before doubling, so every candidate is an
                // even integer; a distance of 5.0 gives 10.
                current = Math.min(((int) Math.sqrt(
                        dxSquared + dySquared
                )) * 2, current);
                current = Math.min(((int) Math.sqrt(
                        Math.pow(c.x - this.points[i].x, 2.0d) + Math.pow(c.y - this.points[i].y, 2.0d)
                )) * 2, current);


                min = current;
            }
            // Example: the square (0,0), (10,0), (10,10), (0,10) has centre (5,5). An edge
            // midpoint lies 5 away, giving 10, and a corner lies about 7.07 away, truncated to 7
            // and giving 14, so min is 10 and span is 10.5.
            span = min * 1.05f;
        } else {
            // For type 1, the smaller of the box height and width is used.
            span = Math.min(height(), getSpan());
        }
        // Continuing the example, 10.5 * 0.8 = 8.4 is truncated to 8, and the result is raised to
        // minMarkSizePx if that is larger.
        float radius = (int) (span * 0.8f);
        return Math.max(GameBoardController.minMarkSizePx, (int) radius);
    }

    public int getType() {
        return this.type;
    }

    /**
     * Width of the bounding box, the x counterpart of height.
     */
    public int getSpan() {
        int minX = minX();
        return maxX() - minX;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return this.flagged;
    }
}
