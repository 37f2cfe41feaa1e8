import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car on the track: the player's (skill 100) or an AI car (skill 90 to 99). It turns in the 24
 * heading steps of Wheel's tables, and its front and rear wheels follow it over the track.
 */
public final class Car {

    /** A cell of the track: row from world y, col from world x. */
    public static final class Cell {
        public int row;
        public int col;
    }

    /** Body colours: the menu offers the first two to the player, the AI cars take the others. */
    public static int[] colors = {0xd02020, 0x2050e0, 0x20a040, 0xe0c020, 0x9030c0};
    public static boolean assistEnabled = true;
    /** Where on the screen the camera keeps the player's car. */
    public static int viewOffsetX = 64;
    public static int viewOffsetY = 96;
    private static Image[] bodies = null;
    private static int madeCars = 0;

    /** Pixels a tick at speed 1.0. A top speed of 0.15 moves 4.8 px a tick. */
    private static final int SPEED_SCALE = 32;
    /** Two cars closer than this touch. */
    private static final int RADIUS = 12;
    /** How far the camera looks ahead of the player's car, in pixels. */
    private static final int LOOK_AHEAD = 24;

    /** Fixed: the share of the missing speed gained each tick at full throttle. */
    public int acceleration;
    public int topSpeed;
    /** True once the car has left the start tile forward in this lap. */
    public boolean crossedStart = false;

    private final RaceView track;
    private final int skill;
    private int model;
    private final Wheel front;
    private final Wheel rear;
    /** World position in fixed pixels. */
    private int x;
    private int y;
    private final Point position = new Point();
    private final Point screen = new Point();
    private final Cell cell = new Cell();
    private final Cell lastCell = new Cell();
    private int heading;
    private int speed;
    private int ticks;
    private int turnTicks;
    private int lap;
    private int rank;
    private int score;
    /** The visit order of the next tile the lap needs, and the highest order of the track. */
    private int progress;
    private int lastOrder;
    private int boostTicks;
    private int spinTicks;
    private int stuckTicks;
    private int reverseTicks;
    private boolean skidding;
    private boolean colliding;
    private boolean targeted;
    private Rewards item;

    /** Called before the cars of a race view are made. */
    public static final void init() {
        madeCars = 0;
        assistEnabled = MenuScreen.getAssist() == 0;
        RaceView.soundOn = MenuScreen.getSound() == 0;
    }

    public static final void loadResources() {
        Wheel.loadSprites();
        bodies = new Image[colors.length];
        for (int i = 0; i < colors.length; i++) {
            bodies[i] = Resources.loadImage("player", colors[i]);
        }
    }

    public static final void unloadResources() {
        bodies = null;
        Wheel.wheelSprite = null;
        Wheel.dustSprites = null;
    }

    public Car(RaceView track, int skill) {
        this.track = track;
        this.skill = skill;
        this.front = new Wheel(track, 1);
        this.rear = new Wheel(track, -1);
        // The player is made first, so the AI cars take colours 2 to 4.
        this.model = skill == 100 ? 0 : 1 + madeCars;
        madeCars++;
    }

    public final void setModel(int colour) {
        model = colour;
    }

    public final void place(int px, int py) {
        x = Fixed.fromInt(px);
        y = Fixed.fromInt(py);
        updatePosition();
    }

    /** Ready on the grid, facing the way the start tile leads. */
    public final void resetState() {
        heading = RaceView.isReversed() ? 0 : 12;
        speed = 0;
        lap = 1;
        rank = 4;
        score = 0;
        item = null;
        progress = 2;
        crossedStart = false;
        boostTicks = 0;
        spinTicks = 0;
        stuckTicks = 0;
        reverseTicks = 0;
        skidding = false;
        colliding = false;
        targeted = false;
        lastOrder = 0;
        for (int row = 0; row < RaceView.visitOrder.length; row++) {
            for (int col = 0; col < RaceView.visitOrder[row].length; col++) {
                lastOrder = Resources.max(lastOrder, RaceView.visitOrder[row][col]);
            }
        }
        placeWheels();
        front.lift = front.height;
        rear.lift = rear.height;
        lastCell.row = cell.row;
        lastCell.col = cell.col;
    }

    /**
     * One tick with the given keys: 1 left, 2 right, 4 speed up, 8 brake and reverse, 16 use the
     * item. Before the start the car stands still.
     */
    public final void drive(int keys) {
        lastCell.row = cell.row;
        lastCell.col = cell.col;
        colliding = false;
        skidding = false;
        ticks++;
        if (!track.isStarted()) {
            placeWheels();
            return;
        }
        if (spinTicks > 0) {
            // Hit by a rocket: the car spins and takes no keys.
            spinTicks--;
            heading = (heading + 1) % 24;
            keys = 0;
        }
        if (boostTicks > 0) {
            boostTicks--;
        }
        int limit = boostTicks > 0 ? topSpeed * 3 / 2 : topSpeed;
        // Off the road the car is half as fast.
        if (track.getShadeAt(position.getX(), position.getY()) == 0) {
            limit /= 2;
        }
        if ((keys & 3) != 0 && speed != 0) {
            turnTicks++;
            if (turnTicks >= 2) {
                turnTicks = 0;
                heading = (heading + ((keys & 1) != 0 ? 1 : 23)) % 24;
                skidding = Math.abs(speed) > topSpeed * 4 / 5;
            }
        }
        if (skill == 100 && assistEnabled) {
            assist();
        }
        if ((keys & 4) != 0) {
            speed += Fixed.mul(limit - speed, acceleration);
        } else if ((keys & 8) != 0) {
            skidding |= speed > topSpeed / 2;
            speed -= topSpeed / 10;
            if (speed < -topSpeed / 3) {
                speed = -topSpeed / 3;
            }
        } else {
            speed -= speed / 20;
        }
        if (speed > limit) {
            speed -= (speed - limit) / 4;
        }
        if ((keys & 16) != 0 && item != null) {
            useItem();
        }
        move();
        countLap();
    }

    /** On a kerb or off the road, the assist turns the player's car back the way the track leads. */
    private final void assist() {
        int kerb = track.getTileIndex(front.position.getX(), front.position.getY());
        if ((ticks & 1) == 0 && (kerb >= 0 && kerb < 13 || track.getShadeAt(front.position.getX(), front.position.getY()) == 0)) {
            heading = turnToward(track.getHeadingAtCell(front.cellX, front.cellY, this));
        }
    }

    /** The heading one step closer to the wanted one. */
    private final int turnToward(int wanted) {
        int diff = (wanted - heading + 36) % 24 - 12;
        if (diff > 0) {
            return (heading + 1) % 24;
        }
        return diff < 0 ? (heading + 23) % 24 : heading;
    }

    private final void useItem() {
        if (item.getType() == 1) {
            boostTicks = 40;
        } else if (item.getType() == 2) {
            // The rocket hits the car RaceView has targeted.
            Car target = track.getTarget();
            if (target != null) {
                target.spinTicks = 12;
                target.speed = 0;
            }
        }
        item = null;
    }

    /** Moves along the heading. The edge of the map, the crowd, objects and trees throw it back. */
    private final void move() {
        int nextX = x + Fixed.mul(speed, Wheel.cosTable[heading]) * SPEED_SCALE;
        int nextY = y + Fixed.mul(speed, Wheel.sinTable[heading]) * SPEED_SCALE;
        int px = Fixed.toInt(nextX);
        int py = Fixed.toInt(nextY);
        int obstacle = track.getTileIndex(px, py);
        if (!inMap(px, py) || obstacle >= 19 && obstacle <= 22) {
            speed = -speed / 2;
            colliding = true;
        } else {
            x = nextX;
            y = nextY;
        }
        updatePosition();
        placeWheels();
    }

    /** Keeps the car and its wheels inside the map's tiles. */
    private final boolean inMap(int px, int py) {
        return px >= 8 && py >= 8 && px <= RaceView.tiles[0].length * 128 - 24 && py <= RaceView.tiles.length * 128 - 24;
    }

    /**
     * A lap needs every tile in the track's visit order and ends where the car crosses the start
     * line on the start tile. The player's last lap ends the race.
     */
    private final void countLap() {
        int order = track.getVisitOrder(position.getX(), position.getY());
        // One tile may be skipped where the car cuts a corner.
        if (order >= progress && order <= progress + 1) {
            progress = order + 1;
            crossedStart = true;
        }
        boolean pastLine = RaceView.isReversed() ? position.getX() >= RaceView.startX : position.getX() <= RaceView.startX;
        if (order == 1 && progress > lastOrder && pastLine) {
            progress = 2;
            crossedStart = false;
            if (skill == 100) {
                track.recordLapTime();
                if (lap == RaceView.laps) {
                    track.onCarArrived(this, false);
                    return;
                }
            }
            lap++;
        }
    }

    private final void updatePosition() {
        position.setX(Fixed.toInt(x));
        position.setY(Fixed.toInt(y));
        cell.row = track.toCellY(position.getY());
        cell.col = track.toCellX(position.getX());
    }

    /** Wheels ride the heights under them, and fall back a pixel a tick after a jump. */
    private final void placeWheels() {
        int mode = heading / 6;
        front.advance(position, heading, mode);
        rear.advance(position, heading, mode);
        front.lift = front.height >= front.lift ? front.height : front.lift - 1;
        rear.lift = rear.height >= rear.lift ? rear.height : rear.lift - 1;
    }

    /** Follows the track's headings, lifts in bends and backs off after being stuck. */
    public final void runAi() {
        int keys = 4;
        if (reverseTicks > 0) {
            reverseTicks--;
            keys = 8;
        } else {
            if (Resources.random(100) < skill) {
                int wanted = turnToward(track.getHeadingAt(position.getX(), position.getY()));
                if (wanted == (heading + 1) % 24) {
                    keys |= 1;
                } else if (wanted != heading) {
                    keys |= 2;
                }
            }
            // Tile codes of magnitude 2 to 5 are bends.
            int code = Math.abs(track.getTileCode(position.getX(), position.getY()));
            if (code >= 2 && code <= 5 && speed > topSpeed * 4 / 5) {
                keys &= ~4;
            }
            stuckTicks = Math.abs(speed) < topSpeed / 10 ? stuckTicks + 1 : 0;
            if (stuckTicks > 20) {
                stuckTicks = 0;
                reverseTicks = 15;
            }
        }
        drive(keys);
    }

    /** Pushes this car out of the other one. Each pair is tested both ways, so each car moves itself. */
    public final void collide(Car other) {
        int dx = position.getX() - other.position.getX();
        int dy = position.getY() - other.position.getY();
        int distance = Point.distance(other.position.getX(), other.position.getY(), position);
        if (distance < RADIUS) {
            colliding = true;
            if (distance == 0) {
                dx = Fixed.toInt(Wheel.cosTable[heading] * 8);
                dy = Fixed.toInt(Wheel.sinTable[heading] * 8);
                distance = 8;
            }
            int push = (RADIUS - distance) / 2 + 1;
            int px = position.getX() + dx * push / distance;
            int py = position.getY() + dy * push / distance;
            if (inMap(px, py)) {
                x = Fixed.fromInt(px);
                y = Fixed.fromInt(py);
                updatePosition();
            }
            speed -= speed / 16;
        }
    }

    /** The player's tick: the camera looks ahead the way the car heads. */
    public final void step() {
        int cos = Wheel.cosTable[heading];
        int sin = Wheel.sinTable[heading];
        viewOffsetX = 64 - Fixed.toInt(LOOK_AHEAD * (cos - sin));
        viewOffsetY = 96 + Fixed.toInt(LOOK_AHEAD * (cos + sin) / 2);
    }

    /** Places the car and its wheels on the screen seen through the viewport. */
    public final void setView(Point viewport) {
        screen.project(position.getX(), position.getY(), viewport);
        front.anchor.project(front.position.getX(), front.position.getY(), viewport);
        rear.anchor.project(rear.position.getX(), rear.position.getY(), viewport);
    }

    public final void draw(Graphics g) {
        int lift = (front.lift + rear.lift) / 2;
        g.drawImage(bodies[model], screen.getX(), screen.getY() - lift, Graphics.HCENTER | Graphics.BOTTOM);
        front.drawWheel(g, front.anchor.getX(), front.anchor.getY() - front.lift, heading / 6);
        rear.drawWheel(g, rear.anchor.getX(), rear.anchor.getY() - rear.lift, heading / 6);
        // Dust rises behind a car that skids or runs off the road.
        if (skidding || speed > topSpeed / 4 && track.getShadeAt(position.getX(), position.getY()) == 0) {
            Wheel.dustSprites[heading * 9 / 24].drawFrame(g, rear.anchor.getX() - 4, rear.anchor.getY() - 8, ticks % 8);
        }
        if (targeted) {
            g.setColor(0xff0000);
            g.drawRect(screen.getX() - 14, screen.getY() - lift - 20, 28, 22);
        }
    }

    /** Tyre traces of a skidding car stay in the back buffer. */
    public final void drawOnBuffer(Graphics g) {
        if (skidding) {
            front.drawTrace(g, heading / 4);
            rear.drawTrace(g, heading / 4);
        }
    }

    /** A reward the player's car drove over: its points, and it is the item now. */
    public final void pickUp(Rewards reward, int points) {
        score += points;
        item = reward;
    }

    public final Point getPosition() {
        return position;
    }

    /** Where the car's front wheel is. */
    public final Point getLocation() {
        return front.position;
    }

    public final Cell getCell() {
        return cell;
    }

    public final Cell getLastCell() {
        return lastCell;
    }

    public final int getRank() {
        return rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final int getLap() {
        return lap;
    }

    public final int getScore() {
        return score;
    }

    /** The speed shown on the HUD: 150 at a top speed of 0.15. */
    public final int getSpeed() {
        return Fixed.toInt(Math.abs(speed) * 1000);
    }

    public final Rewards getItem() {
        return item;
    }

    public final boolean isSkidding() {
        return skidding;
    }

    public final boolean isColliding() {
        return colliding;
    }

    public final void setTargeted(boolean targeted) {
        this.targeted = targeted;
    }
}
