/**
 * Point stored with four fractional bits.
 */
public class FixedPoint {

    /**
     * Raw coordinates are in sixteenths of a tile, so raw 16 is one tile and raw 24 is 1.5 tiles.
     */
    private int posX, posY;

    public FixedPoint(int tileX, int tileY) {
        posX = tileX << 4;
        posY = tileY << 4;
    }

    public void setTile(int tileX, int tileY) {
        posX = tileX << 4;
        posY = tileY << 4;
    }

    public void setRaw(int rawX, int rawY) {
        posX = rawX;
        posY = rawY;
    }

    public void copyFrom(FixedPoint src) {
        posX = src.posX;
        posY = src.posY;
    }

    public void setTileX(int tileX) { posX = tileX << 4; }
    public void setTileY(int tileY) { posY = tileY << 4; }

    /**
     * The arithmetic shift floors, so raw -1 gives tile -1, not 0.
     */
    public int getTileX() { return posX >> 4; }
    public int getTileY() { return posY >> 4; }

    public int getRawX() { return posX; }
    public int getRawY() { return posY; }

    public void add(FixedPoint other) {
        posX += other.posX;
        posY += other.posY;
    }

    public void addRaw(int x, int y) {
        posX += x;
        posY += y;
    }

    public void addTiles(int x, int y) {
        posX += x << 4;
        posY += y << 4;
    }

    public void setDifference(FixedPoint a, FixedPoint b) {
        posX = a.posX - b.posX;
        posY = a.posY - b.posY;
    }

    /**
     * Rescales to the given raw length and keeps the direction; raw (48, 64) has len 80, so length
     * 16 gives (9, 12) after truncation. A zero vector stays zero because isqrt never returns 0.
     */
    public void setLength(int length) {
        int len = isqrt(lengthSquared());
        posX = posX * length / len;
        posY = posY * length / len;
    }

    /**
     * Binary search for the raw length r with r*r/16 <= a, where a is in lengthSquared's units;
     * isqrt(400) climbs 65, 73, 77, 79 and stops at 80. The result starts at 1 and only grows, so
     * it is never zero.
     */
    public static int isqrt(int a) {
        int result = 1;
        int q = 0x100;
        while (q > 0) {
            int br = result + q;
            if ((br * br >> 4) > a)
                q >>= 1;
            else
                result += q;
        }
        return result;
    }

    /**
     * scale16 also has four fraction bits, so 16 keeps the size and 8 halves it.
     */
    public void scale(int scale16) {
        posX = (posX * scale16) >> 4;
        posY = (posY * scale16) >> 4;
        // Components under half a tile snap to zero; raw 12 scaled by 8 gives 6 and then 0.
        if (Math.abs(posX) < 8)
            posX = 0;
        if (Math.abs(posY) < 8)
            posY = 0;
    }

    public void negateX() { posX = -posX; }
    public void negateY() { posY = -posY; }

    public boolean isZero() {
        return (posX == 0 && posY == 0);
    }

    /**
     * Shifted once more than lengthSquared, so the result is in whole tiles squared: a 3-by-4 tile
     * gap gives 25, not 400.
     */
    public int distanceSquared(FixedPoint other) {
        return ((posX - other.posX) * (posX - other.posX) >> 4) +
               ((posY - other.posY) * (posY - other.posY) >> 4) >> 4;
    }

    public int lengthSquared() {
        return (posX * posX >> 4) + (posY * posY >> 4);
    }

    public void halve() {
        posX >>= 1;
        posY >>= 1;
    }
}
