/**
 * Three ints: the indices of a grid cell, or the coordinates of a world point.
 */
public final class Cell {
    private final int x, y, z;

    public Cell(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getZ() {
        return z;
    }
}
