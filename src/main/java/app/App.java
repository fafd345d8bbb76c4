/*
 * Runs a ten-frame bowling game on one physics lane set inside a rendered alley of animated side
 * lanes. After init builds the scene and restores saved state, run loops one throw at a time. In
 * each throw, ballAim positions the ball from drags and keys, or lets aim choose the opponent's
 * target. Then ballRoll launches the ball, steps the physics, records the knocked pins, draws the
 * score card and advances the throw, frame and turn. Game state lives in fields shared by these
 * methods and in the m_prefs bytes (options, progress, per-throw pins, recent scores), which pload
 * reads and xPrefsSave writes. Menus, help, about and score boxes are modal loops that render and
 * drain events until dismissed.
 */
package app;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Material;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.VertexBuffer;

import physics.PhMat;
import physics.PhOb;
import physics.PhPlane;
import physics.PhWorld;

import x.Xapp;
import x.Xevent;
import x.Xmenu;
import x.Xquads;
import x.Xsound;
import x.Xsprites;

public class App extends Xapp
{

/** Left limit of the ball's aiming position */
static final float AX0 = 0.26248902f;
/** Right limit of the ball's aiming position */
static final float AX1 = 1.329289f;
/** Middle of the lane */
static final float AXM = 0.795889f;
/** Foul line */
static final float AZ0 = 9.589227f;
/**
 * Depth the ball must pass, toward negative z, to end the rolling phase of ballRoll; the rack
 * spans about z -8.7 to -9.5.
 */
static final float AZ1 = -9.567454f;
/**
 * Lifting a finger after a drag releases the ball if it was pulled back past this z, toward the
 * camera, even with little swipe speed.
 */
static final float AZAIM = 9.894027f;

static final int OPN = 4; // Number of opponents
static final int OPICN = 10; // Number of pictures per opponent
/**
 * Indexed as op * OPICN + mood by opShow: the first five entries of an opponent are one set of
 * moods, the next five the second set.
 */
static final String[] m_opic =
{
    "girlb1_0001", "girlb1_0002", "girlb1_0003", "girlb1_0004", "girlb1_0005",
    "girlb2_0001", "girlb2_0002", "girlb2_0003", "girlb2_0004", "girlb2_0005",
    "mana1_0001", "mana1_0002", "mana1_0003", "mana1_0004", "mana1_0005",
    "mana2_0001", "mana2_0002", "mana2_0003", "mana2_0004", "mana2_0005",
    "girla1_0001", "girla1_0002", "girla1_0003", "girla1_0004", "girla1_0005",
    "girla2_0001", "girla2_0002", "girla2_0003", "girla2_0004", "girla2_0005",
    "manb1_0001", "manb1_0002", "manb1_0003", "manb1_0004", "manb1_0005",
    "manb2_0001", "manb2_0002", "manb2_0003", "manb2_0004", "manb2_0005"
};

static final boolean TITLE = true;

static final boolean REFLECT = true;

static final boolean STILL = false;

static final boolean AUTOSHOOT = false;

static final int SLOWMO = 0;

static final float TILT = 5.0f; // Camera tilt in degrees

/**
 * Score layout in m_prefs: SCOREN bytes per player row from SCOREOFF, pin flags at SCOREPIN, and
 * SCORETOPN recent games of SCORETN bytes from SCORETOPOFF, for SCOREPN bytes in all (60 + 7 * 5 =
 * 95).
 */
static final int MARGIN = 16;
static final int SCOREPN = 95;
static final int SCOREN = 21;
static final int SCOREOFF = 18;
static final int SCOREPIN = 8;
static final boolean SCORETEST = false;
static final int SCORETN = 5;
static final int SCORETOPN = 7;
static final int SCORETOPOFF = 60;

static final boolean BGON = true;

static final int ALLEY1 = 1;
static final float ALLEYL1 = 19.156681f;
static final int ALLEYN = 8;

/**
 * Unit factors to metres and kilograms; the ball mass is m_ballWeight * LBS, so 15 gives about
 * 6.8.
 */
static final float IN = 0.0254f;
static final float LBS = 0.4535924f;
static final float FT = 0.3048f;
static final float M = 1.0f;
static final float PI = 3.1415927f;
/**
 * Swipe speed above which lifting after a drag, or crossing the foul line, releases the ball.
 */
static final float RELVEL = 1.25f;

static final int CFOV = 15; // Camera field of view

// Camera distance & height.
final float CAMDIST0 = 6.096f;
final float CAMDIST1 = 7.62f;
final float CAMHEIGHT = 1.2192f;
final float CAMHEIGHT1 = 0.9144f;

static final boolean LIGHTBG = false;

// Lane
static final float ALLEYW = 1.0668f;
static final float ALLEYR = 0.5334f;
static final float ALLEYL0 = 18.288f;

static final float GUTTERWIDTH = 0.2286f;

static final float MSCALE = 0.5584873f;
static final float PINMASS = 1.5286063f;
static final float PINRADIUS1 = 0.0323342f;
static final float PINRADIUS0 = 0.060528196f;
static final float PINRADIUS = 0.049250603f;
static final float PINBASESQ = 0.00025399998f;
static final float PINFRICTION = 0.0f;

static final float BALLFRICTION = 0.0f;
static final float BALLR = 0.10795f;

static final float MU = 0.5584873f;
static final float MSCALEBG = 0.21987645f;

// Pin
static final int PINN = 10;
static final float PINHEIGHT = 0.38099998f;
static final float PINUP = 0.2855976f; // Pins whose axis points lower count as down

static final int FRAMEN = 10;

static final int BKGR = 1024;

static final int EJECTR = 100;

// Opponent picture placement
static final float ROBOTX = 0.41488904f;
static final float ROBOTY0 = 0.6096f;
static final float ROBOTY1 = -0.8128f;
static final float ROBOTZ = 9.589227f;

// Prefs bytes:
// 0: option bits (1 sound off, 2 opponent's turn, 4 music off)
// 1: frame
// 2: throw
// 3: opponent
// 4: ball color
// 5: ball weight
// 8-17: pins down
// 18-38: player's pins per throw, -1 if not thrown
// 39-59: opponent's pins per throw
// 60-94: 7 recent scores, 5 bytes each: player score, opponent score, opponent

/** Prefs for persistent storage */
byte[] m_prefs;

/** Frame */
int m_frame;

/** Throw starting from zero */
int m_throw;

/** Opponent index, -1 for solo */
int m_op;

/**
 * Banner sprite for strike, spare and game-over images, placed by prompt.
 */
Xquads m_prompt;

/** Eject (menu) button */
Xquads m_eject;

int m_score0; // Player's total
int m_score1; // Opponent's total
/**
 * Score card sprite, redrawn by score and faded in by ballRoll.
 */
Xquads m_scoreq;
/**
 * Scratch buffer handed out by sbGet and reused by score; each use overwrites the previous
 * contents.
 */
StringBuffer m_sb;

/**
 * Set by score once a row's last throw is recorded; ballRoll then waits for a key, stores the game
 * in the recent list and starts a new card.
 */
boolean m_gameOver;
/**
 * Keeps a strike or spare banner and sound from repeating, because score runs on every settle
 * frame; ballAim clears it.
 */
boolean m_award;
/**
 * Raised by the menus to abandon the current throw; the aim and roll loops stop when they see it.
 */
boolean m_reset;
/**
 * True on the opponent's turn: aiming input is ignored and aim picks the release point.
 */
boolean m_robot;

int m_ballColor;
int m_ballWeight;

/**
 * Sideways launch term from the aim: the drift of the release, or 0.0381 per unit of spin input.
 */
float m_dx;
/**
 * AZ0 minus the farthest-back z reached while aiming, so a deeper pull-back gives a more negative
 * value and a faster roll.
 */
float m_dz;
/**
 * Start of the current forward swipe, moved whenever the ball is pulled further back or a drag
 * stops going forward.
 */
float m_x1;
float m_z1;

/** The pins */
PhOb[] m_pin;

/** Background lanes */
Lane[] m_lanes;

/** Background lane being animated */
Lane m_lanea;

/**
 * Screen over 360 on both sides: bigger sprite set, all seven lanes and the ambient loop.
 */
boolean m_big;

Mesh m_ballm; // Ball mesh
PhOb m_ball; // Ball
float m_lanex; // Offset of active lane
PhPlane m_lane; // Lane alley
PhWorld m_ph; // Physics of the active lane

Xquads m_opq; // Opponent picture
Xquads m_opqr; // Opponent picture reflection
Texture2D m_opt;

private void about()
{
int w, h, fh, y;
String s0, s1;
Xquads q;
Xsprites sp;
float scale;
Xevent e;

s0 = "Vegas Bowling 1.0.3";
s1 = "Copyright 2013 Example Studio";

sp = m_sprites;
q = sp.newSprite(120);
w = sp.stringWidth(s1) + 32;

fh = sp.m_fontHeight;
h = fh * 5;

sp.box(w, h);
sp.seekXy(0, fh);
sp.showCenter(s0, w);
sp.showCenter(s1, w);
sp.showCenter("support@studio.example", w);

sp.update();

// Negated half of the spare height, e.g. -(800 - 100) >> 1 = -350, used by setXyz to centre the
// box vertically.
y = -(xScreenHeight - h) >> 1;

// Too wide: scale uniformly to the screen width, then correct the width and offset used for
// centring to the scaled size.
if (w > xScreenWidth)
    {
    scale = xScreenWidth;
    scale /= w;

    q.m_mesh.setScale(scale, scale, scale);

    w = (int) (w * scale);
    y += (int) (h - h * scale);
    }

q.setXyz(xScreenWidth - w >> 1, y, 2);

xFadeIn(q.m_mesh);

// Any event other than a touch or a drag closes the box
do
    {
    e = Xevent.xEventGet();
    if (e != null)
        {
        if (e.m_key != 11 && e.m_key != 7)
            break;
        }
    }
while (xRender());

xFadeOut(q.m_mesh);
sp.del(q);
}

/**
 * Picks the opponent's release x: a fixed point on a full rack, the mean x of the standing pins,
 * or the lowest-numbered standing pin on a split, plus a random offset that shrinks for stronger
 * opponents.
 */
float aim()
{
PhOb p;
float x0, x1, dx;
int lowpin, level, npin, range;
boolean split, behind;

level = m_op;

// Average x of the standing pins

lowpin = 0;
x1 = 0;
npin = 0;

// Walking down from the last pin leaves lowpin at the lowest index that still stands.
for (int i = PINN - 1; i >= 0; i--)
    {
    p = m_pin[i];
    if (!p.m_disabled)
        {
        npin++;
        x1 += p.m_lp.m_x;
        lowpin = i;
        }
    }

// If a split is detected, aim at the lowest standing pin.
split = false;

x0 = m_pin[lowpin].m_lp.m_x;

// Full rack: a fixed target, and m_dx 0.1524, which ballRoll turns into a sideways speed of one
// foot and spin 30.
if (npin == PINN)
    {
    m_dx = 0.1524f;
    x1 = 0.83969337f;
    }
else
    {
    x1 /= npin;
    dx = x1 - x0;
    if (dx < 0)
        dx = -dx;
    // A mean more than 0.157 from the lowest pin counts as a split.
    if (dx >= 0.1572006f)
        {
        split = true;
        x1 = x0;
        }
    }

behind = m_score0 < m_score1;

// Random deviation, smaller for stronger opponents
range = (OPN - level) * 10;

if (behind || npin == PINN)
    range <<= 1;

// A split always uses 90 steps, up to about 0.14 either way.
if (split)
    range = 90;

return x1 + xRanRange(-range, range) * 0.001572006f;
}

/**
 * Renders one frame and drives one background lane's animation; when no touch is held and none
 * runs, a random lane is picked.
 */
boolean animate(boolean touch)
{
if ((!touch) && (m_lanea == null))
    {
    int i;

    // Landscape picks lanes 1 to 7, portrait only 2 to 6. Lane 4, cleared in init, or a lane not
    // built on small screens leaves m_lanea null, so nothing animates that frame.
    if (xScreenWidth > xScreenHeight)
        i = xRanRange(1, 7);
    else
        i = xRanRange(2, 6);
    m_lanea = m_lanes[i];
    }

// Lane.animate returns false when its run ends, freeing the slot for the next pick.
if ((m_lanea != null) && (!m_lanea.animate(touch)))
    m_lanea = null;

return xRender();
}

/**
 * Runs the aiming phase until the ball is released, a menu resets the throw or rendering stops. It
 * then turns the aim into m_dx and m_dz for ballRoll.
 */
void ballAim()
{
float x1, y, z, vel, avel, dz;
Xevent e;
boolean menu, release, touch, drag, press;
float k, kx, kz;

bmusic(null);
avel = 0;
m_dx = 0;

m_award = false;
m_reset = false;

pinSetup();
m_ball.reset();
// Start slightly off centre, up to 0.0254 either way.
x1 = AXM + xRanRange(-100, 100) * 0.00025399998f;
y = 0.2159f;
z = AZ0;
m_x1 = x1;
m_z1 = z;
vel = 0;

if (m_robot)
    opShow();
else
    opOff();

// The opponent's ball starts hidden far behind the foul line and is shown only when aim places it.
if (m_robot)
    {
    z = 12.942027f;

    m_ball.off();

    if (m_ballColor != 0)
        colorBall(m_ballm, 0);
    }
else
    colorBall(m_ballm, m_ballColor);

drag = false;
press = false;
release = false;
touch = false;

// Drag scale from screen pixels
if (xScreenWidth > xScreenHeight)
    k = xScreenHeight;
else
    k = xScreenWidth;
// Pixels to metres: 1.524 over the shorter screen side, so on 480 pixels one pixel of drag moves
// the ball 0.0071 sideways and 0.0143 in depth.
k = 1.5239999f / k;
kx = 2.25f * k;
kz = 2.0f * kx;

menu = false;

do
    {
    // Swipe speed decays by one unit per second between moves.
    vel -= xTsec;

    do
        {
        e = Xevent.xEventGet();
        if (e == null)
            break;

        switch (e.m_key)
            {
            case 0:
                if (!m_robot)
                    {
                    x1 += e.m_dx * kx;
                    z -= e.m_dy * kz;
                    }
                break;

            case 6:
            case 8:
                menu = true;
                break;

            case 7:
                if (!release)
                    {
                    touch = true;
                    if (eject(e))
                        menu = true;
                    m_z1 = z;
                    m_x1 = x1;
                    }
                break;

            case 9:
                ejectDraw();
                break;

            case 11:
                if (!m_robot && touch)
                    {
                    drag = true;

                    x1 += e.m_dx * kx;
                    dz = e.m_dy * kz;
                    z -= dz;
                    if (dz > 0)
                        {
                        // Swiping forward builds up speed
                        vel += dz;
                        }
                    else
                        {
                        // A backward or still drag zeroes the speed and restarts the swipe here.
                        vel = 0;
                        m_x1 = x1;
                        m_z1 = z;
                        }
                    }
                break;

            case 12:
                if (touch)
                    {
                    touch = false;
                    // Release needs a drag during this touch and either a pull-back past AZAIM or
                    // speed above RELVEL; otherwise the ball stays in hand.
                    if (drag && (z > AZAIM || vel > RELVEL))
                        {
                        release = true;
                        vel = 9999;
                        }
                    drag = false;
                    }
                break;
            }
        }
    while (true);

    if (!m_robot)
        {
        // Held keys act each frame, scaled by frame time. Once a forward key has set press, a
        // later last event that is not a forward key releases the ball.
        e = Xevent.xEventLast();
        if (e != null)
            {
            if (press)
                release = true;

            switch (e.m_key)
                {
                case 1:
                case 52:
                    x1 -= 0.75f * xTsec;
                    break;

                case 2:
                case 54:
                    x1 += 0.75f * xTsec;
                    break;

                case 3:
                    release = true;
                    break;

                case 4:
                case 5:
                case 56:
                    release = false;
                    press = true;
                    z += 1.5f * xTsec;
                    break;

                case 49:
                    avel -= 12 * xTsec;
                    if (avel < -8)
                        avel = -8;
                    break;

                case 51:
                    avel += 12 * xTsec;
                    if (avel > 8)
                        avel = 8;
                    break;
                }
            }
        }

    // At either edge the ball is held in place and spin builds up, as with the spin keys, to at
    // most 8 in size.
    if (x1 < AX0)
        {
        x1 = AX0;
        avel -= 12 * xTsec;
        if (avel < -8)
            avel = -8;
        }
    else if (x1 > AX1)
        {
        x1 = AX1;
        avel += 12 * xTsec;
        if (avel > 8)
            avel = 8;
        }

    // Back limit of the pull-back. Passing the foul line releases the ball only with enough speed;
    // otherwise the ball is held on the line.
    if (z > 12.027627f)
        z = 12.027627f;
    else if (z < AZ0)
        {
        if (vel > RELVEL)
            release = true;
        else
            z = AZ0;
        }

    // Track the farthest-back point, because m_dz and the sideways drift are both measured from
    // it.
    if (z > m_z1)
        {
        m_x1 = x1;
        m_z1 = z;
        }

    // While aiming, spin only turns the visible ball; the step's motion is replaced by the moveTo
    // that follows.
    m_ball.avelocity(0, 0, avel);
    m_ball.step(xTsec);

    m_ball.moveTo(x1, y, z);
    cameraAim(x1);

    // The opponent throws once its picture has faded to 0.1, from the x chosen by aim.
    if (m_robot)
        {
        opAlpha(m_opAlpha - xTsec);
        if (m_opAlpha <= 0.1f)
            {
            m_ball.moveTo(aim(), y, z);
            release = true;
            m_ball.on();
            }
        }

    if (menu)
        {
        menu = false;
        menuMain(false);
        if (m_reset)
            z = AZ0;
        }
    }
while (animate(touch || press) && !release && !m_reset);

if (!m_robot)
    {
    if (avel == 0)
        {
        m_dx = x1 - m_x1;
        if (m_dx > -0.1524f && m_dx < 0.1524f)
            m_dx = 0;
        }
    else
        m_dx = 0.0381f * avel;

    m_dz = AZ0 - m_z1;
    }
}

/**
 * Launches the ball from the aim results and steps physics until the ball passes AZ1. The pins
 * then settle for three seconds while the score is recorded and shown. Finally fallen pins are
 * cleared and play moves to the next throw, frame or player.
 */
void ballRoll()
{
PhOb p;
float vel, spin, z0, alpha, t;
Xquads sq;
int n, si, i, knocked;
Xevent e;
boolean sound, sound1, pause, camupdate, closeup;

z0 = m_ball.m_lp.m_z;

// Saves which pins were already down before this throw, so an undo can restore the rack and a
// saved game can resume it.
psavePins();

if (!m_robot)
    {
    if (m_dx > FT)
        m_dx = FT;
    else if (m_dx < -FT)
        m_dx = -FT;

    // Sideways speed is clamped to one foot either way; 98.42519 maps that limit to spin 30.
    spin = m_dx * 98.42519f;

    // Pull-back to forward speed: m_dz -1.5 gives -7.5, inside the clamp of -4.572 to -9.144.
    vel = m_dz * 5.0f;

    if (vel > -4.572f)
        {
        // Slowest roll gets a minimum spin
        vel = -4.572f;
        if (spin < 0 && spin > -9)
            spin = -9;
        else if (spin >= 0 && spin < 9)
            spin = 9;
        }
    else if (vel < -9.144f)
        vel = -9.144f;

    m_ball.velocity(m_dx, 0, vel);
    m_ball.avelocity(0, 0, spin);
    }
else
    {
    // The opponent always throws at top speed, with a fixed hook chosen by the sign of m_dx.
    vel = -9.144f;

    if (m_dx >= 0.1524f)
        {
        m_ball.velocity(FT, 0, vel);
        m_ball.avelocity(0, 0, 30);
        }
    else if (m_dx <= -0.1524f)
        {
        m_ball.velocity(-FT, 0, vel);
        m_ball.avelocity(0, 0, -30);
        }
    else
        m_ball.velocity(0, 0, vel);
    }

camupdate = false;
closeup = false;
sound = false;

do
    {
    // The roll sound starts once, when the ball first comes down to about its radius above the
    // lane; slower throws use a different clip.
    if (!sound && m_ball.m_lp.m_y <= 0.11049f)
        {
        sound = true;
        if (vel >= -6.096f)
            Xsound.play(0, "ball_roll", 10);
        else
            bs("roll");
        }

    if (m_robot && m_opAlpha > 0)
        opAlpha(m_opAlpha - xTsec);

    e = Xevent.xEventGet();
    if (e != null)
        {
        // Any sideways motion in an event, or a side key, can add spin once before the foul line;
        // see spin.
        if (e.m_dx != 0)
            spin((e.m_dx < 0)? -1 : 1);

        switch (e.m_key)
            {
            case 1:
            case 52:
                spin(-1);
                break;

            case 2:
            case 54:
                spin(1);
                break;

            case 6:
            case 8:
                menuMain(true);
                if (m_reset)
                    return;
                break;

            case 7:
                if (eject(e))
                    {
                    menuMain(true);
                    if (m_reset)
                        return;
                    }
                break;

            case 9:
                ejectDraw();
                break;
            }
        }

    m_ph.stepAll(xTsec);

    z0 = m_ball.m_lp.m_z;

    // Past this depth the camera jumps once to a fixed close-up near the pins; before that it
    // stays where aiming left it.
    if (z0 < -1.9474545f && !closeup)
        {
        camupdate = true;
        closeup = true;
        }

    if (camupdate)
        {
        xCamera.setTranslation(AXM, CAMHEIGHT1, closeup? -1.9474545f : CAMDIST1 + z0);
        camupdate = false;
        }
    }
while (animate(true) && z0 > AZ1);

// Impact, scoring and setup

if (!m_stop)
{
sq = m_scoreq;
alpha = 0;
sound1 = false;

m_ball.off();

// Settle for three seconds. The card is drawn from the start, but banners only appear after the
// first second.
t = 3.0f;
pause = false;

do
    {
    // score recounts the fallen pins every frame and overwrites this throw's slot, so the stored
    // value is the count when settling ends.
    knocked = score(t < 2.0f);
    e = Xevent.xEventGet();
    if (e != null)
        {
        switch (e.m_key)
            {
            case 6:
            case 8:
                menuMain(true);
                if (m_reset)
                    t = 0;
                break;

            case 7:
                if (eject(e))
                    {
                    menuMain(true);
                    if (m_reset)
                        t = 0;
                    }
                else
                    pause = true;
                break;

            case 9:
                ejectDraw();
                m_prompt.off();
                break;

            case 12:
                pause = false;
                break;
            }
        }

    if (!sound1)
        {
        sound1 = true;
        if (knocked >= 3)
            bs("ball_hit_pins");
        else
            bs("ball_hit_pin_wall");
        }

    // A touch off the eject button pauses the settle timer and physics until a key 12 event
    // arrives.
    if (!pause)
        {
        // Fade in the score
        alpha += 2 * xTsec;
        if (alpha > 1)
            alpha = 1;
        sq.setAlpha(alpha);

        t -= xTsec;
        m_ph.stepAll(xTsec);
        }
    }
while (animate(true) && t > 0);

// At game over, wait for any key or tap with no time limit.
if (m_gameOver && !m_reset)
    waitKey(Integer.MAX_VALUE);

m_scoreq.off();
m_prompt.off();

if (!m_reset)
    {
    if (m_gameOver)
        {
        topInsert(m_score0, m_score1, m_op);
        if (!m_reset)
            topScores();
        }

    // Remove fallen pins, count standing ones
    n = 0;
    // Pins tilted below PINUP are turned off for the next throw; pins already off stay off.
    for (i = 0; i < PINN; i++)
        {
        p = m_pin[i];
        if (!p.m_disabled)
            {
            if (p.m_cap.m_direction.m_y < PINUP)
                p.off();
            else
                n++;
            }
        }

    m_throw++;

    si = SCOREOFF;
    if (m_robot)
        si += SCOREN;

    // Pins still stand after a first throw: the same player throws again at what is left.
    if (n != 0 && m_throw < 2 && !m_gameOver)
        return;

    // Tenth frame: a strike or spare earns more throws
    if (m_frame == 9
        && (m_throw == 1
            || (m_throw == 2
                && m_prefs[si + 18] + m_prefs[si + 18 + 1] >= 10)))
        {
        // Reset only when no pin stands. After a first-ball strike and a partial second ball, the
        // third ball faces the leftover pins.
        if (n == 0)
            m_ph.resetAll();
        return;
        }

    // Next frame. With an opponent the turn swaps, and m_frame steps back on the opponent's turn,
    // so both play the same frame index in their own rows.
    m_frame++;
    m_throw = 0;
    m_ph.resetAll();

    if (m_op == -1)
        m_robot = false;
    else
        {
        // Player and opponent alternate frames
        m_robot = !m_robot;
        if (m_robot)
            m_frame--;
        }

    // After game over, both score rows are cleared to -1 for a fresh game.
    if (m_gameOver)
        {
        m_frame = 0;
        scoreInit();
        }
    }
}
}

/** Scale the mesh with the given user id; unlit meshes lose their normals. */
Mesh bgfix(int id, boolean lit, float scale)
{
Mesh p;
VertexBuffer vb;

if (id != -1)
    {
    p = (Mesh) xWorld.find(id);
    p.setScale(scale, scale, scale);

    if (!lit)
        {
        vb = p.getVertexBuffer();
        vb.setNormals(null);
        }
    }
else
    p = null;

return p;
}

/** Given optional sound, play it and start background */
void bmusic(String name)
{
if (!xMusicOff)
    {
    if (name != null)
        Xsound.play(1, name, 1);

    // The ambient loop is queued behind the given sound on the same channel, and only on big
    // screens.
    if (m_big)
        Xsound.playNext(1, "ambient_alley_loop", 3);
    }
}

void bs(String name)
{
Xsound.play(0, name, 1);
}

void buy()
{
m_sys.xUrlShow("market://details?id=com.example.vegasbowling");
}

/** Place the camera behind the ball for aiming. */
void cameraAim(float x)
{
float d;

d = 15.685226f;

// Landscape screens pull the camera 1.524 further back.
if (xScreenWidth > xScreenHeight)
    d += 1.524f;

xCamera.setTranslation(x, CAMHEIGHT, d);
}

/**
 * Camera position kept by the move helpers, starting at the lane middle and the aiming distance
 * set in init.
 */
float m_camx, m_camz;

/** Shift camera in x */
void cameraXmove(float dx)
{
m_camx += dx;
xCamera.setTranslation(m_camx, CAMHEIGHT, m_camz);
}

/** Shift camera in z */
void cameraZmove(float dz)
{
m_camz += dz;
xCamera.setTranslation(m_camx, CAMHEIGHT, m_camz);
}

/** Set the mesh material: one fifth of the color ambient, the rest diffuse. */
void color(Mesh ms, int rgb)
{
Material m;

Appearance ap = ms.getAppearance(0);
m = ap.getMaterial();

// Example 0xffc0c0: red 255 splits into 51 ambient and 204 diffuse, and green and blue 192 into 38
// and 154, so the two parts add back to the colour.
int r0 = (rgb >> 16) & 0xff;
int g0 = (rgb >> 8) & 0xff;
int b0 = rgb & 0xff;

        int r = r0 / 5;
        int g = g0 / 5;
        int b = b0 / 5;
	rgb = 0xff000000 + (r << 16) + (g << 8) + b;
        m.setColor(Material.AMBIENT, rgb);

        r = r0 - r;
        g = g0 - g;
        b = b0 - b;
	rgb = 0xff000000 + (r << 16) + (g << 8) + b;
        m.setColor(Material.DIFFUSE, rgb);

ms.setAppearance(0, ap);
}

/** Ball color */
void colorBall(Mesh m, int c)
{
switch (c)
    {
    case 0: color(m, 0xffffff); break;
    case 1: color(m, 0xffc0c0); break;
    case 2: color(m, 0xc0ffc0); break;
    case 3: color(m, 0xc0c0ff); break;
    }
}

/** Show the ball color in the menu and apply it */
void colorBallMenu(Xmenu m, Xquads q)
{
switch (m_ballColor)
    {
    case 0:
        m.set(q, "Color: black");
        colorBall(m_ballm, 0);
        break;

    case 1:
        m.set(q, "Color: red");
        colorBall(m_ballm, 1);
        break;

    case 2:
        m.set(q, "Color: green");
        colorBall(m_ballm, 2);
        break;

    case 3:
        m.set(q, "Color: blue");
        colorBall(m_ballm, 3);
        break;
        }
}

void debugX()
{
}

boolean eject(Xevent e)
{
// A touch within EJECTR pixels of the top-left corner, where ejectDraw puts the button, counts as
// pressing it.
return e != null && e.m_x < EJECTR && e.m_y < EJECTR;
}

/** Draw the eject button. */
void ejectDraw()
{
final Xsprites s = m_sprites;

s.setCurrent(m_eject);
// Half a margin in from the corner, inside the EJECTR touch square.
s.seek(0, MARGIN/2, MARGIN/2);
s.show(93);
s.update();
}

/**
 * Shows the help text in a scrolling box sized to the screen, at most 800 wide, until dismissed.
 * The text is word-wrapped into newline-separated lines as it is read.
 */
private void help()
{
int inset = 32;
int fh, w, h, slines, ti, margin, mr, x0, x1, xRight, y, y0, y1, nlines, line, scrollLimit, dy, i, ch;
char c;
StringBuffer sb = new StringBuffer();
Xquads q;
Xsprites sp;
boolean done;
Xevent e;
InputStream in;

sp = m_sprites;
q = sp.newSprite(1000);
fh = sp.m_fontHeight;

w = xScreenWidth - 80;
h = xScreenHeight - 48;
if (w > 800)
    w = 800;

// Box height is rounded down to whole font lines.
slines = h / fh; // Lines on screen
h = slines * fh;

sp.box(w, h);

// Read the text with word wrap
ti = q.getPos();
margin = inset >> 1;
mr = w - inset;
x1 = margin;
y = fh;
try
    {
    sb.append("help.txt");
    in = xResOpen(sb);

    sb.setLength(0);

    while (true)
        {
        // Bytes are read one at a time and widened to char, while x1 tracks the pixel width of the
        // current line and y counts lines.
        ch = in.read();
        if (ch == -1)
            {
            in.close();
            break;
            }

        c = (char) ch;
        sb.append(c);
        if (c == '\n')
            {
            x1 = margin;
            y += fh;
            }
        else if (c != '\r')
            {
            x1 += sp.charWidth(c);
            if (x1 >= mr)
                {
                // Move the last word to a new line
                x1 = margin;
                y += fh;
                for (i = sb.length() - 1; i >= 0 && sb.charAt(i) != ' ' && sb.charAt(i) != '\n'; i--)
                    x1 += sp.charWidth(sb.charAt(i));
                if (i >= 0 && sb.charAt(i) == ' ')
                    sb.setCharAt(i, '\n');
                else
                    {
                    // A word with no space before it on its line is broken before its last letter.
                    sb.insert(sb.length() - 1, '\n');
                    x1 = margin + sp.charWidth(c);
                    }
                }
            }
        }
    }
catch (IOException ex)
    {
    // Show what was read
    }

// y ends one line past the text, giving the line count. scrollLimit lets the view move until the
// end is near the bottom: 40 lines in a 20-line box allow 22 steps.
nlines = y / fh - 1;
line = 0;
scrollLimit = nlines - slines + 2;

sp.seekXy(w - inset, h - inset);
sp.show(97);

sp.seekXy(margin, fh);
sp.show(sb, 0, margin, h - fh);
sp.update();

x0 = xScreenWidth - w >> 1;
y0 = xScreenHeight - h >> 1;
q.setXyz(x0, -y0, 0);

xRight = x0 + w;
x0 = xRight - inset;
y1 = y0 + h;

xFadeIn(q.m_mesh);

i = 0; // Index of the first visible char
done = false;
dy = 0;
while (xRender() && !done)
    {
    for (e = Xevent.xEventGet(); e != null; e = Xevent.xEventGet())
        {
        // Vertical motion left of the arrow column scrolls; an event at 0,0 moves eight times as
        // far in the opposite direction.
        if (e.m_x < x0)
            {
            if (e.m_x == 0 && e.m_y == 0)
                dy -= e.m_dy * 8;
            else
                dy += e.m_dy;
            }

        switch (e.m_key)
            {
            case 5:
            case 6:
            case 8:
            case 53:
                done = true;
                break;

            case 7:
                if (eject(e))
                    done = true;
                break;

            case 9:
                done = true;
                ejectDraw();
                break;
            }
        }

    e = Xevent.xEventLast();
    if (e != null)
        {
        switch (e.m_key)
            {
            case 3:
            case 50:
                dy -= fh;
                break;

            case 4:
            case 56:
                dy += fh;
                break;

            case 7:
                // Touching the top or bottom of the box scrolls
                if (e.m_x >= x0 && e.m_x <= xRight && e.m_y >= y0 && e.m_y <= y1)
                    {
                    if (e.m_y <= y0 + 40)
                        dy = -fh;
                    else if (e.m_y >= y1 - 40)
                        dy = fh;
                    }
                break;
            }

        if (dy != 0)
            {
            // dy is a pixel backlog. Scrolling up walks i back, crediting fh for each newline
            // crossed. The forward walk below then moves i past newlines while backlog remains, so
            // i stops just after a newline.
            if (dy < 0)
                {
                for (; dy < fh && i > 0; i--)
                    {
                    if (sb.charAt(i - 1) == '\n')
                        {
                        dy += fh;
                        line--;
                        }
                    }
                }

            while (dy > 0 && line < scrollLimit)
                {
                if (sb.charAt(i) == '\n')
                    {
                    dy -= fh;
                    line++;
                    }
                i++;
                }

            // At either end the surplus is dropped.
            if (line == 0 && dy < 0 || line >= scrollLimit && dy > 0)
                dy = 0;

            // Repaint
            sp.setCurrent(q);
            // Seek back to ti, recorded before the text was first shown, so the repaint overwrites
            // the old text in place.
            sp.seek(ti, margin, fh);
            sp.show(sb, i, margin, h - fh);

            // Up arrow when not at the top, down arrow until the limit.
            if (line > 0)
                {
                sp.seekXy(w - inset, 4);
                sp.show(96);
                }
            if (line < scrollLimit)
                {
                sp.seekXy(w - inset, h - inset);
                sp.show(97);
                }

            sp.update();
            }
        }
    }

xFadeOut(q.m_mesh);

sp.del(q);
}

/** Called once on launch */
void init()
{
// Builds the scene once: sprites and title first, then pins and the alley, the lanes, the opponent
// picture and the saved state. Lane 4 becomes the played lane, and its pins, ball and physics are
// bound to the game fields.
m_ballWeight = 15;

m_camx = AXM;
m_camz = 15.685226f;

xTrans = new Group();

xBackgroundColor(0);

xCameraFovZminZmax(CFOV, 1, 200);

Xsprites sp = new Xsprites();
m_sprites = sp;
title();
// Lighting is enabled only on screens over 768 on both sides; otherwise the ball and pin go
// through xLightFix.
xLighting = xScreenWidth > 768 && xScreenHeight > 768;

xRanInit();
xSinInit();

m_big = xScreenWidth > 360 && xScreenHeight > 360;

if (!m_big)
    sp.open("ap", 0.001953125f);
else
    sp.open("ap2", 0.001953125f);

// The pin from its own file is used when present, and the alley's pin with user id APIN is then
// removed; otherwise the alley's pin is used.
xLoad("pin9");

Mesh pin = (Mesh) xWorld.getChild(0);

xLoad("alley11");

// User ids of the alley meshes
int AB = 58;
int AWALLS = AB + 0;
int AFLOOR = AB + 1;
int ANEON = AB + 2;
int ACEIL = AB + 3;
int ASWEEP = AB + 4;
int APIN = AB + 5;
int ABALL = AB + 6;

cameraZmove(0);

xCameraFovZminZmax(CFOV, 1, 200);

bgfix(AWALLS, false, MSCALEBG);
Mesh floor = bgfix(AFLOOR, false, MSCALEBG);
Mesh bg = bgfix(ANEON, false, MSCALEBG);
bg.setTranslation(0, 0, 0.1016f);

bgfix(ACEIL, false, MSCALEBG);
Mesh sweep = bgfix(ASWEEP, false, MSCALEBG);

// The floor is drawn without depth testing.
Appearance ap = floor.getAppearance(0);
CompositingMode cm = new CompositingMode();
cm.setDepthTestEnable(false);
ap.setCompositingMode(cm);

m_ballm = (Mesh) xWorld.find(ABALL);

mipmap(m_ballm);
if (!xLighting)
    xLightFix(m_ballm);

if (pin == null)
    pin = (Mesh) xWorld.find(APIN);
else
    xWorld.removeChild((Mesh) xWorld.find(APIN));
mipmap(pin);
if (!xLighting)
    xLightFix(pin);

// Mirror copies for lane reflections, given only to lanes 3 to 5.
Mesh pinr = reflect(pin);
Mesh ballr = reflect(m_ballm);

m_lanes = new Lane[ALLEYN];

int first, last;

first = 1;
last = 7;

if (!m_big)
    // Only the active lane on small screens
    first = last = 4;

int i;
for (i = first; i <= last; i++)
    {
    boolean reflect;

    reflect = i >= 3 && i <= 5;

    // Lanes are 1.6256 apart around the played lane 4, with an extra 0.0762 on the right, so lane
    // 5 sits at AXM + 1.7018.
    float x = AXM + (i - 4) * 1.6256f;
    if (i > 4)
        x += 0.0762f;

    m_lanes[i] = new Lane(x,
        pin, reflect ? pinr : null,
        m_ballm, reflect ? ballr : null,
        sweep, reflect ? m_sprites : null
        );
    }

// Lane 4 is the one played
Lane played = m_lanes[4];

m_pin = played.m_pin;

m_ph = played;
m_lane = played.m_lane;
m_lanex = played.m_lanex;
m_ball = played.m_ball;
// The loaded ball leaves the world; the played lane's ball mesh takes over.
xWorld.removeChild(m_ballm);
m_ballm = played.m_ballm;
// Own material so the ball can be colored alone
Appearance bap = m_ballm.getAppearance(0);
Appearance bap1 = (Appearance) bap.duplicate();
bap1.setMaterial((Material) bap1.getMaterial().duplicate());
m_ballm.setAppearance(0, bap1);

// Lane 4 is still in the array during these passes, so its sweep, markers and ball are set up
// before it leaves the animation list.
for (i = 1; i < ALLEYN; i++)
    {
    Lane p = m_lanes[i];
    if (p != null)
        xWorld.addChild(p.m_sweep);
    }

for (i = 1; i < ALLEYN; i++)
    {
    Lane p = m_lanes[i];
    if (p != null && p.m_markers != null)
        xWorld.addChild(p.m_markers.m_mesh);
    }

for (i = 1; i < ALLEYN; i++)
    {
    Lane p = m_lanes[i];
    if (p != null)
        p.m_ball.post();
    }

m_lanes[4] = null; // Not animated in the background

// Eject button
m_eject = sp.newSprite(1);
ejectDraw();

m_prompt = sp.newSprite(1);
m_prompt.off();

pload();

xWorld.addChild(xTrans);

// Opponent picture and its reflection
Appearance ap1 = new Appearance();

CompositingMode m = new CompositingMode();
m.setBlending(CompositingMode.ALPHA);
m.setDepthTestEnable(false);
m.setDepthWriteEnable(false);
ap1.setCompositingMode(m);
// The picture and its reflection share this texture, so opShow changes both by swapping only its
// image.
m_opt = xLoadTexture("girlb1_0001", 1);
ap1.setTexture(0, m_opt);

Xquads q = new Xquads(1, ap1, null);
m_opq = q;
q.square(0, 256, 256, 0);
q.update(1, 0.003571875f, null);
q.setXyz(ROBOTX, ROBOTY0, ROBOTZ);
xWorld.addChild(q.m_mesh);

Xquads q1 = new Xquads(1, ap1, null);
m_opqr = q1;
q1.squareInvert(0, 256, 256, 0);
q1.update(1, 0.003571875f, null);
q1.setXyz(ROBOTX, ROBOTY1, ROBOTZ);
q1.setAlpha(0.25f);
// The reflection hangs under xTrans and is drawn at a quarter of the picture's alpha.
xTrans.addChild(q1.m_mesh);

m_scoreq = sp.newSprite(200);
m_scoreq.off();

m_sb = new StringBuffer();

pload();

xCamera.setOrientation(-TILT, 1, 0, 0);
}

/** New game */
void initGame(int op)
{
// m_reset ends the current aim loop, so run starts the new game's first throw with cleared score
// rows and the chosen opponent shown in mood 0.
m_reset = true;

m_op = op;
m_frame = 0;
m_throw = 0;
m_robot = false;

scoreInit();

if (op != -1)
    opShow(op, 0);

bmusic("gameover_music");
}

void mdel(int id)
{
Mesh p = (Mesh) xWorld.find(id);
if (p != null)
    xWorld.removeChild(p);
}

void menuFade(Xmenu m)
{
Xevent e;
float alpha;

e = Xevent.xEventLast();

// Key 9 as the last event skips the fade and deletes the menu at once; otherwise the menu fades
// over a quarter second while events are drained.
if (e == null || e.m_key != 9)
    {
    alpha = 1;

    do
	{
	alpha -= 4 * xTsec;
	if (alpha < 0)
		alpha = 0;

	m.setAlpha(alpha);
	Xevent.xEventGet();
	}
    while (xRender() && alpha > 0);
    }

m.del();
}

/** Main menu */
void menuMain(boolean undo)
{
Xmenu m;
Xsprites sp;
Group g;
int key;
boolean done;
float alpha, t;
int w0, h0, n;
Xevent e;

Xsound.stopAll();
m_reset = false;

w0 = xScreenWidth;
h0 = xScreenHeight;

n = 6;

// Undo is offered only on the player's own throw.
if (undo && m_robot)
    undo = false;

m = new Xmenu(m_sprites, n, "Continue");
m.add("New Game");
if (undo)
    m.add("Undo");
else
    m.add("Continue");
m.add("Settings");
m.add("Help");
m.add("About");
m.add("Exit");

m.select(67);
m.update();

g = m.m_group;

sp = m_sprites;

done = false;
alpha = 0;

do
    {
    t = xTsec;

    key = m.input();

    // Until the menu is half faded in, any key but 9 is ignored, and key 0 means no input; both
    // cases only advance the fade.
    if (alpha < 0.5f && key != 9 || key == 0)
        {
        // Fade in
        if (alpha != 1)
            {
            alpha += 2 * t;
            if (alpha > 1)
                alpha = 1;

            g.setAlphaFactor(alpha);
            }

        if (!xRender() || done)
            break;

        continue;
        }

    switch (key)
        {
        case 5:
        case 67:
            done = true;
            break;

        case 6:
            done = true;
            break;

        case 7:
            e = Xevent.xEventLast();
            if (eject(e))
                done = true;
            break;

        case 8:
            if (m_gtv)
                xExit();
            else
                done = true;
            break;

        case 9:
            // Screen size changed: rebuild the menu
            if (w0 == xScreenWidth && h0 == xScreenHeight)
                break;
            ejectDraw();
            m.del();
            // Rebuild by recursion with the same undo flag, after redrawing the eject button.
            menuMain(undo);
            return;

        case 65:
            xFadeOut(g);
            sp.remove(g);
            g.setAlphaFactor(1);
            about();
            done = true;
            break;

        case 69:
            xExit();
            m_reset = true;
            done = true;
            break;

        case 72:
            xFadeOut(g);
            sp.remove(g);
            help();
            done = true;
            break;

        case 78:
            xFadeOut(g);
            sp.remove(g);
            menuNewGame();
            return;

        case 83:
            xFadeOut(g);
            sp.remove(g);
            menuSettings();
            return;

        case 85:
            if (undo)
                {
                // Forget the last throw
                m_reset = true;
                // Slot frame * 2 + SCOREOFF + throw in the player's row goes back to unthrown;
                // frame 4 throw 1 is byte 27.
                m_prefs[m_frame*2 + SCOREOFF + m_throw] = -1;

                if (m_throw == 0)
                    m_ph.resetAll();
                else
                    {
                    // On a second throw, only pins saved as standing (flag 0) are put back,
                    // restoring the rack the first ball left.
                    for (int i = 0; i < PINN; i++)
                        if (m_prefs[SCOREPIN + i] == 0)
                            m_pin[i].reset();
                    }

		m.del();
                bmusic(null);
                return;
                }
            break;
            }
    }
while (true);

menuFade(m);
bmusic(null);
}

/** Pick an opponent for a new game */
void menuNewGame()
{
// Opponent picker. Each case is the character code of its label's first letter, as in the
// preselect from m_op; 76, 'L', starts a game against opponent 0.
Xmenu m;
int key, last;
boolean done;
char c;

m = new Xmenu(m_sprites, 5, "Doc $1,000");
m.add("Solo");
m.add("Lisa $100");
m.add("Tommy $250");
m.add("Beth $500");
m.add("Doc $1,000");

c = 0;

switch (m_op)
    {
    case -1:
        c = 'S';
        break;

    case 0:
        c = 'L';
        break;

    case 1:
        c = 'T';
        break;

    case 2:
        c = 'B';
        break;

    case 3:
        c = 'D';
        break;
        }

m.select(c);

last = -1;
m.update();

done = false;

while (xRender() && !done)
    {
    key = m.input();

    // Show the selected opponent
    if (last != m.m_selectIndex)
        {
        last = m.m_selectIndex;
        if (last == 0)
            opOff();
        else
            opShow(last - 1, 0);
        }

    switch (key)
        {
        case 6:
        case 8:
            done = true;
            break;

        case 7:
            if (eject(Xevent.xEventLast()))
                done = true;
            break;

        case 9:
            done = true;
            break;

        case 66:
            initGame(2);
	    done = true;
            break;

        case 68:
            initGame(3);
	    done = true;
            break;

        case 76:
            initGame(0);
	    done = true;
            break;

        case 83:
            initGame(-1);
	    done = true;
            break;

        case 84:
            initGame(1);
	    done = true;
            break;
            }
    }

// The picture and the menu fade out together over half a second.
m_opAlpha = 1;

while (m_opAlpha > 0 && xRender())
    {
    opAlpha(m_opAlpha - 2 * xTsec);

    if (m_opAlpha >= 0)
        m.setAlpha(m_opAlpha);
    }

opOff();

m.del();
// A new game was started: put up a full rack.
if (m_reset)
    {
    m_ph.resetAll();
    pinSetup();
    }

bmusic(null);
}

void menuSettings()
{
Xmenu m;
int key;
boolean done;
Xquads qc;

// Choices apply at once; each letter case selects its own button, then toggles or cycles its
// option and relabels the button.
m = new Xmenu(m_sprites, 5, "Color: black");
if (xSoundOff)
    m.add("Sound: off");
else
    m.add("Sound: on ");

if (xMusicOff)
    m.add("Music: off");
else
    m.add("Music: on ");

qc = m.add("Color: blue", 66, 14);
colorBallMenu(m, qc);

m.add("Weight: " + m_ballWeight);
m.add("Continue");

m.select(67);
m.update();

done = false;

while (xRender() && !done)
    {
    key = m.input();

    switch (key)
        {
        case 6:
        case 8:
        case 67:
            done = true;
            break;

        case 7:
            if (eject(Xevent.xEventLast()))
                done = true;
            break;

        case 9:
            done = true;
            break;

        case 66:
            // A letter key acts on its own button, as a tap does.
            m.select(key);
	    // Ball colour cycles 0 to 3.
	    m_ballColor++;
	    if (m_ballColor > 3)
		m_ballColor = 0;
	    colorBallMenu(m, m.m_selected);
	    Xsound.play("click");
            break;

        case 77:
            m.select(key);
            xMusicOff = !xMusicOff;
            if (xMusicOff)
                m.set(m.m_selected, "Music: off");
            else
                m.set(m.m_selected, "Music: on ");
            Xsound.play("click");
            break;

        case 83:
            m.select(key);
            xSoundOff = !xSoundOff;
            // The click plays only when sound has just been turned on.
            if (xSoundOff)
                m.set(m.m_selected, "Sound: off");
            else
                {
                m.set(m.m_selected, "Sound: on ");
                Xsound.play("click");
                }
            break;

        case 87:
            m.select(key);
	    // Weight cycles 12 to 16 pounds and resets the physics mass; 16 gives about 7.26 kg.
	    m_ballWeight++;
	    if (m_ballWeight > 16)
		m_ballWeight = 12;
	    m.set(m.m_selected, "Weight: " + m_ballWeight);
	    m_ball.sphereMass(m_ballWeight * LBS);
	    Xsound.play("click");
            break;
            }
    }

menuFade(m);
bmusic(null);
}

private Mesh meshCopy(Mesh m)
{
Mesh m1;

m1 = (Mesh) m.duplicate();

if (!xLighting)
    m.m_vb = (VertexBuffer) m.m_vb.duplicate();

xWorld.addChild(m1);

return m1;
}

private Mesh meshReplace(Mesh m, int id)
{
Mesh m1, m0;
float[] xyz;

// The copy takes over the old mesh's translation and user id, so later find calls return it.
m1 = (Mesh) m.duplicate();

m0 = (Mesh) xWorld.find(id);

xyz = new float[3];
m0.getTranslation(xyz);
m1.setTranslation(xyz[0], xyz[1], xyz[2]);
xWorld.removeChild(m0);
m1.setUserID(id);
xWorld.addChild(m1);

return m1;
}

void mipmap(Mesh m)
{
Texture2D t;

Appearance ap = m.getAppearance(0);
t = ap.getTexture(0);
// Sets both filters of the first texture to linear.
t.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
}

float m_opAlpha;

void opAlpha(float a)
{
float x;

// The unclamped value is stored, so values above 1 keep the picture fully shown while callers
// count down. opShow starts at 2, leaving about 1.9 seconds before the opponent throws in ballAim.
m_opAlpha = a;

if (a > 1)
    a = 1;
else if (a < 0)
    a = 0;

m_opq.setAlpha(a);
m_opqr.setAlpha(0.25f * a);

// Slide in from the left while fading in
x = ROBOTX;
// At alpha 0.5 the picture sits 0.5 left of ROBOTX.
if (a < 1)
    x -= 1 - a;

m_opq.setXyz(x, ROBOTY0, ROBOTZ);
m_opqr.setXyz(x, ROBOTY1, ROBOTZ);
}

void opOff()
{
m_opq.off();
m_opqr.off();
}

/** Show the opponent with a mood fitting the score */
void opShow()
{
int si, mood, n;

if (m_op != -1)
    {
    // The player's slot for this frame; the opponent plays the same m_frame index in the next row.
    si = m_frame*2 + SCOREOFF + m_throw;

    if (m_throw == 0)
	{
        // Robot's first throw. The mood comes from the player's frame total: 1 for a total of 10,
        // and 0 above 3 unless the robot struck in the last frame. Otherwise it is 4. A second
        // throw that a strike left unplayed (-1) adds nothing.
        n = m_prefs[si] + Math.max(m_prefs[si+1], 0);

	if (n == 10)
	    mood = 1;
	else if (n > 3 && (m_frame <= 0 || m_prefs[si + SCOREN - 2] != 10))
	    mood = 0;
	else
	    mood = 4;
	}
    else
	{
	// Second throw: mood from the opponent's own first ball, found SCOREN - 1 past the player
	// slot.
	n = m_prefs[si + SCOREN - 1];
	if (n >= 9)
	    mood = 4;
	else if (n <= 3)
	    mood = 1;
	else
	    mood = xRanRange(2, 3);
	}

    // Second set of pictures half the time
    if (xRan() > 0x8000)
	mood += OPICN >> 1;

    opShow(m_op, mood);
    }
else
    {
    opOff();
    }
}

void opShow(int op, int mood)
{
final Image2D im;

// Opponent 1 in mood 3 loads entry 13; a missing image keeps the previous picture.
im = xLoadImage(m_opic[op * OPICN + mood]);
if (im != null)
    m_opt.setImage(im);

opAlpha(2);
m_opq.on();
m_opqr.on();
}

private void pin(int i, float x, float z)
{
PhOb p;

// Pin numbers start at 1. Pins that are off are not moved, so a partial rack keeps its gaps.
p = m_pin[i - 1];

if (!p.m_disabled)
    p.moveTo(m_lanex + x, p.m_groundOffset, z);
}

PhOb pinCreate(Mesh mesh, Mesh reflect)
{
float mass = PINMASS;

final PhOb p = PhOb.createCylinder(MSCALE, mass, mesh, PINRADIUS, PINRADIUS0, PINRADIUS1, PINHEIGHT,
    0.17018f, PINFRICTION, PINBASESQ, reflect);

if (mass < PINMASS)
    {
    // Parallel axis theorem
    float ix, iy, iz;
    final PhMat m1;

    m1 = p.m_ib;

    ix = m1.m_0;
    iy = m1.m_4;
    iz = m1.m_8;

    final float y = 0.21081999f;
    final float extra = mass * y * y;

    ix = ix + ix + extra;
    iy += iy;
    iz = iz + iz + extra;

    p.inertia(ix, iy, iz, 0, 0, 0);
    }

return p;
}

/** Set the standing pins in their triangle. */
private void pinSetup()
{
float x, z, zd;

// Four rows 0.264 apart going back from the head pin, with pins 0.1524 apart sideways; pin adds
// the lane offset.
x = 0.1524f;
z = -8.698773f;
zd = 0.26396453f;

pin(1, 0, z);

z -= zd;
pin(3, x, z);
pin(2, -x, z);

z -= zd;
pin(6, 2 * x, z);
pin(5, 0, z);
pin(4, -2 * x, z);

z -= zd;
pin(10, 3 * x, z);
pin(9, x, z);
pin(8, -x, z);
pin(7, -3 * x, z);
}

/**
@param pin Pin number from 1.
*/
boolean pinUp(int pin)
{
return !m_pin[pin - 1].m_disabled;
}

/** Read the prefs: options, frame, throw, opponent, ball and pins. */
boolean pload()
{
boolean found;
int i;

found = true;

if (m_prefs == null)
    m_prefs = new byte[SCOREPN];

// Options and progress are restored, with frame, throw and weight forced into range. Without saved
// data the ball gets colour 3 and the score rows are cleared.
if (xPrefsRead("vegasbowling", m_prefs))
    {
    i = m_prefs[0];
    if ((i & 1) != 0)
        xSoundOff = true;
    if ((i & 2) != 0)
        m_robot = true;
    if ((i & 4) != 0)
        xMusicOff = true;

    m_frame = m_prefs[1];
    if (m_frame < 0 || m_frame > 9)
        m_frame = 0;

    m_throw = m_prefs[2];
    if (m_throw < 0 || m_throw > 2)
        m_throw = 0;

    m_op = m_prefs[3];

    m_ballColor = m_prefs[4];

    colorBall(m_ballm, m_ballColor);

    m_ballWeight = m_prefs[5];
    if (m_ballWeight < 12 || m_ballWeight > 16)
	m_ballWeight = 15;

    if (m_ballWeight != 15)
	m_ball.sphereMass(m_ballWeight * LBS);

    // Restore the pins of a frame in progress
    if (m_throw != 0)
        {
        for (int j = 0; j < PINN; j++)
            {
            if (m_prefs[SCOREPIN + j] != 0)
                m_pin[j].off();
            }
	}
    }
else
    {
    m_ballColor = 3;
    scoreInit();
    found = false;
    }

return found;
}

void prompt(int d, int y0)
{
final Xsprites sp = m_sprites;
float scale;
int dx, y;

sp.setCurrent(m_prompt);
m_prompt.on();
dx = sp.getWidth(d);
// Centres the sprite vertically in the space below y0. If wider than the screen, it is scaled to
// fit and placed at x 0.
y = y0 + (xScreenHeight - y0 - sp.getHeight(d) >> 1);

if (dx > xScreenWidth)
    {
    scale = xScreenWidth;
    scale /= dx;

    sp.seek(0, 0, y);
    }
else
    {
    scale = 1;
    dx = xScreenWidth - dx >> 1;
    sp.seek(0, dx, y);
    }

m_prompt.m_mesh.setScale(scale, scale, scale);

sp.show(d);
sp.update();
}

/** Save which pins are down during a frame. */
void psavePins()
{
// Only during a frame's later throws; at throw 0 the stored flags are left as they were.
if (m_throw != 0)
    for (int i = 0; i < PINN; i++)
	m_prefs[SCOREPIN + i] = (byte) (m_pin[i].m_disabled? 1 : 0);
}

int pwget(int i)
{
int n;

// Little-endian 16 bits with an unsigned low byte: 300 is stored as 44 and 1 and read back as 44 +
// 256.
n = m_prefs[i] & 0xff;
n += m_prefs[i + 1] << 8;

return n;
}

void pwput(int i, int n)
{
m_prefs[i] = (byte) n;
m_prefs[i + 1] = (byte) (n >> 8);
}

/** Draw a score grid line. */
void r(int x0, int y0, int w, int h)
{
m_sprites.seekXy(x0 + MARGIN, y0 + MARGIN);
m_sprites.show(98, w, h);
}

Mesh reflect(Mesh m0)
{
Mesh m;
Appearance ap;
VertexBuffer vb;

// The copy shares the index buffer but gets its own vertex buffer, without normals or colours, and
// its own appearance.
vb = (VertexBuffer) m0.getVertexBuffer().duplicate();
vb.setNormals(null);
vb.setColors(null);

ap = (Appearance) m0.getAppearance(0).duplicate();
Xquads.apAlpha(ap);

// Mirrored in y, so the winding flips
PolygonMode pm = new PolygonMode();
pm.setWinding(PolygonMode.WINDING_CW);
ap.setPolygonMode(pm);

float[] scale = new float[3];
m0.getScale(scale);

m = new Mesh(vb, m0.getIndexBuffer(0), ap);
// The negative y scale mirrors the mesh below the lane, hence the clockwise winding.
m.setScale(scale[0] * MSCALE, -scale[1] * MSCALE, scale[2] * MSCALE);

m.setAlphaFactor(0.25f);

return m;
}

/** Draw a line and slant it by dx, for strike and spare marks. */
void rl(int x0, int y0, int w, int h, int dx)
{
Xquads q;

m_sprites.seekXy(x0 + MARGIN, y0 + MARGIN);
m_sprites.show(98, w, h);

q = m_scoreq;
// Vertex coordinates are stored three floats each. The x of the vertex three before m_vi and of
// the vertex two after it shift by dx, shearing the bar into a slash.
int i = (q.m_vi - 3) * 3;

q.m_vertex[i] += dx;
i += 6;
q.m_vertex[i] += dx;
}

@Override
public void run()
{
init();

xWait(1000);

bmusic(null);

// Each pass is one throw: aim, then roll unless the menu reset the throw or the app is stopping.
while (!m_stop)
    {
    ballAim();
    if (!(m_reset || m_stop))
	ballRoll();
    }

xPrefsSave();

Xsound.stopAll();

m_sys.xExited();
}

private StringBuffer sbGet(final String s)
{
m_sb.setLength(0);
m_sb.append(s);
return m_sb;
}

private StringBuffer sbGet(int n)
{
m_sb.setLength(0);
m_sb.append(n);
return m_sb;
}

/** Record the throw, draw the score card and return the number of pins knocked down. */
int score(boolean show)
{
final Xsprites sp;
final Xquads q;
final StringBuffer sb;
PhOb p;
int i, j, ns, w, h, pins, d, d2, dy, si, so, x1, y, xpad, ypad, fh, bw, bh, wr, score, sf, s2, cw;
char c;
final boolean two;

pins = 0;

// Counts pins still on that now tilt below PINUP, which are the pins knocked down by this throw.
for (i = 0; i < PINN; i++)
    {
    p = m_pin[i];

    if (!p.m_disabled && p.m_cap.m_direction.m_y < PINUP)
	pins++;
    }

sp = m_sprites;

q = m_scoreq;
sp.setCurrent(q);
q.on();
sp.seek(0, 0, 0);

sb = m_sb;
sb.setLength(0);

w = xScreenWidth;

if (w > 480)
    w -= 80;

// The width is split into 21 throw boxes of at most 36 pixels. A 400-pixel width gives boxes of
// 19, frames of 38, a card 399 wide and rows 47 high.
d2 = w / SCOREN; // Width of a throw box

if (d2 > 36)
    d2 = 36;

d = d2 * 2; // Width of a frame
w = d * FRAMEN + d2;

two = m_op != -1;

dy = d + (d2 >> 1); // Height of a row

if (two)
    h = dy * 2;
else
    h = dy;

// ns counts throws so far in the row: frame 3 throw 1 gives 8 and slot 25, or 46 in the opponent's
// row.
ns = m_frame * 2 + m_throw + 1;
si = ns + SCOREOFF - 1;

if (m_robot)
    si += SCOREN;

m_prefs[si] = (byte) pins;

fh = sp.m_fontHeight;

bw = w + MARGIN * 2;
bh = h + MARGIN * 2;

sp.box(bw, bh);

wr = w + 1;
r(0, 0, wr, 1);
r(0, d2, wr, 1);
r(0, dy, wr, 1);

if (two)
    {
    r(0, dy + d2, wr, 1);
    r(0, dy * 2, wr, 1);
    }

for (i = 0; i < FRAMEN; i++)
    r(i * d, 0, 1, h + 1);

r(w, 0, 1, h + 1);

for (i = 0; i < FRAMEN; i++)
    {
    x1 = i * d + d2;
    r(x1, 0, 1, d2);
    if (two)
	r(x1, dy, 1, d2);
    }

r(w - d2, 0, 1, d2);
if (two)
    r(w - d2, dy, 1, d2);

// Vertical padding centres digits in a box; it is halved again when the font is taller than the
// box.
ypad = d2 - fh >> 1;

if (ypad < 0)
    ypad >>= 1;

// Pins per throw
so = SCOREOFF;

// One pass per row, ended early by the first -1 slot.
for (y = 0; y < h; y += dy)
    {
    for (i = 0; i < SCOREN; i++)
        {
        x1 = i * d2;

        score = m_prefs[so + i];

	if (score == -1)
	    break;

        if (score < 10)
            {
	    // An odd slot that makes 10 with a first ball under 10 before it is a spare, drawn as one
	    // line slanted across its box.
	    if ((i & 1) != 0 && m_prefs[so + i - 1] < 10 && m_prefs[so + i - 1] + score == 10)
                {
                // Spare
	    	x1 += d2;
		rl(x1, y, 2, d2, -d2);
                }
            else
                {
                c = (char) (score + '0');
                cw = sp.charWidth(c);
                xpad = d2 - cw >> 1;

                sp.seekXy(x1 + MARGIN + xpad, y + MARGIN + ypad);
                sp.showChar(c);
                }
            }
        else
            {
            // Strike
	    rl(x1, y, 2, d2, d2);
	    rl(x1 + d2, y, 2, d2, -d2);

            // Before the tenth frame, a strike's empty second box is skipped.
            if ((i & 1) == 0 && i < 18)
                i++;
            }
        }

    so += SCOREN;
    }

// Running totals
sf = 0;
so = SCOREOFF;
ypad = dy - d2 - fh >> 1;

for (y = d2 + MARGIN + ypad; y < h; y += dy)
    {
    score = 0;

    for (i = 0; i < 20; i += 2)
        {
        sf = m_prefs[so + i];

	if (sf == -1)
	    break;

        if (sf == 10)
            {
            // Strike: add the next two throws
            // Strike bonus is the next two throws. In the tenth frame they follow at 19 and 20.
            // Earlier, a following strike skips its empty second box. Three strikes in a row make
            // the first frame 30.
            if (i == 18)
                j = i + 1;
            else
                j = i + 2;

            s2 = m_prefs[so + j];
            if (s2 != -1)
                {
                sf += s2;

                if (s2 >= 10 && j < 18)
                    j += 2;
                else
                    j++;

                s2 = m_prefs[so + j];
                if (s2 != -1)
                    sf += s2;
                }
            }
        else
            {
            // Open frame: add both balls; a spare adds the next ball, so 7, 3 then 5 scores 15.
            s2 = m_prefs[so + i + 1];
            if (s2 != -1)
                {
                sf += s2;

                if (sf == 10)
                    {
                    // Spare: add the next throw
                    s2 = m_prefs[so + i + 2];

                    if (s2 != -1)
                        sf += s2;
                    }
                }
            }

	score += sf;
	sb.setLength(0);
	sb.append(score);
	xpad = d - sp.stringWidth(sb) >> 1;
	sp.seekXy(i * d2 + MARGIN + xpad, y);
	sp.show(sb, 0);
	}

    // The first row sets the player's total and moves on to the opponent's row; the second row
    // sets the opponent's total.
    if (so < SCOREOFF + SCOREN)
        {
        so += SCOREN;
        m_score0 = score;
        }
    else
        m_score1 = score;
    }

// A row ends after throw 21, or after throw 20 when the last frame value computed in the totals
// pass is under 10. With an opponent, the game only ends on the opponent's turn.
m_gameOver = (!two || m_robot) && (ns == SCOREN || ns == SCOREN - 1 && sf < PINN);
sp.update();

y = -40;

q.setXyz(xScreenWidth - bw >> 1, y, 2);

if (show)
    {
    y = -y + bh;

    if (m_gameOver)
	{
        // A win or tie against the opponent picks banner 103; otherwise, solo games included, it
        // picks 102.
        if (two && m_score0 >= m_score1)
            prompt(103, y);
        else
            prompt(102, y);

	bmusic("title_music");
	}
    else if (!m_award)
	{
	// Guarded by m_award so the banner and sound appear once per throw.
	if (pins == PINN)
	    {
	    m_award = true;
	    // Strike
	    prompt(105, y);

	    if (!m_robot)
		Xsound.play("shot_strike");
	    }
	else if (m_throw == 1 && m_prefs[si - 1] < PINN && m_prefs[si - 1] + pins == PINN)
	    {
	    // The first throw plus this one clear the rack; a throw after a strike is never a spare.
	    m_award = true;
	    // Spare
	    prompt(104, y);

	    if (!m_robot)
		Xsound.play("shot_strike");
	    }
	}
    }

return pins;
}

void scoreInit()
{
m_score0 = 0;
m_score1 = 0;

// Marks both score rows unthrown; recent scores from SCORETOPOFF on are kept.
for (int i = SCOREOFF; i < SCORETOPOFF; i++)
    m_prefs[i] = -1;
}

void spin(float dir)
{
// Player only, once per throw (no spin yet), and only while the ball is at or behind the foul
// line. Adds 0.3048 sideways speed and spin 30 in the given direction.
if (!(m_ball.m_lp.m_z < AZ0) && !m_robot && m_ball.m_av.m_z == 0)
    {
    m_ball.m_lv.m_x += 12 * dir * IN;
    m_ball.m_av.m_z += 30 * dir;
    }
}

/** Show the title picture for a few frames. */
private void title()
{
Appearance ap;
float scale;
int d;
Xquads q;
final int sz = 256;

xRender();

final Texture2D tex = xLoadTexture("title", 1);

ap = new Appearance();
ap.setTexture(0, tex);
q = new Xquads(1, ap, null);

q.square(0, sz, sz, 0);

// The 256 square shows at twice size. If 512 does not fit, it scales to the shorter side less 32,
// so 0.875 on a 480 screen.
d = sz << 1;
// Scale down to fit small screens
if (d > xScreenWidth || d > xScreenHeight)
    {
    d = xScreenWidth;

    if (d > xScreenHeight)
	d = xScreenHeight;

    scale = d - 32;
    scale /= 512;
    q.m_mesh.setScale(scale, scale, scale);

    d = (int) (sz * scale);
    }

q.update(1, 1, null);
m_sprites.m_group.addChild(q.m_mesh);
q.setXyz(xScreenWidth >> 1, xScreenHeight >> 1, 0);

// The picture stays up for six rendered frames, then is deleted.
xRender();
for (int i = 0; i < 5; i++)
    {
    xRender();
    }

m_sprites.del(q);
}

/** Add a game to the recent scores, dropping the oldest when full. */
void topInsert(int s0, int s1, int op)
{
int si, n;

// A 0 to 0 game is not stored, because two zero scores mark an empty slot.
if (s0 != 0 || s1 != 0)
    {
    si = SCORETOPOFF;

    // Find the first empty slot, scanning from the oldest.
    for (n = 0; n < SCORETOPN; n++)
	{
	if (pwget(si) == 0 && pwget(si + 2) == 0)
	    break;

	si += SCORETN;
	}

    // All seven full: slots 2 to 7 shift down one slot, dropping the oldest, and the new game goes
    // in the last slot at byte 90.
    if (n == SCORETOPN)
	{
	si -= SCORETN;
	for (n = SCORETOPOFF; n < si; n++)
	    m_prefs[n] = m_prefs[n + SCORETN];
	}

    pwput(si, s0);
    pwput(si + 2, s1);
    m_prefs[si + 4] = (byte) op;
    }
}

void topScores()
{
final int SEP = 32;
Xsprites sp = m_sprites;
Xquads q = sp.newSprite(120);
float scale;
int y;

// Box 300 wide, or the screen width, and four lines taller than the list. Each row holds the
// player's score, the opponent's score and the stake won or lost, with dashes for empty or solo
// games.
int w = 300;
if (w > xScreenWidth)
    w = xScreenWidth;

int fh = sp.m_fontHeight;
int n = SCORETOPN + 4;
int h = fh * n;

sp.box(w, h);

sp.seekXy(0, fh);

sp.showCenter("Recent Scores", w);

int x1 = w / 4;
int y0 = fh * 3;
int si = SCORETOPOFF;

for (int i = 0; i < SCORETOPN; i++)
    {
    sp.seekXy(0, y0);

    int s0 = pwget(si);
    int s1 = pwget(si + 2);
    int op = m_prefs[si + 4];
    si += SCORETN;

    StringBuffer sb;
    if (s0 == 0 && s1 == 0)
	{
	sb = sbGet("- ");
	op = -1;
	}
    else
	sb = sbGet(s0);

    sp.showRj(sb, x1);

    if (op >= 0)
	{
	sb = sbGet(s1);
	sp.showRj(sb, x1 << 1);

	sb.setLength(0);
	// A tie counts as a win.
	if (s0 < s1)
	    sb.append("-$");
	else
	    sb.append("+$");

	switch (op)
	    {
	    case 0:
		sb.append("100");
		break;

	    case 1:
		sb.append("250");
		break;

	    case 2:
		sb.append("500");
		break;

	    case 3:
		sb.append("1,000");
		break;
		}

	sp.showRj(sb, w - SEP/2);
	}
    else
	{
	sb = sbGet("- ");
	sp.showRj(sb, x1 << 1);

	sp.showRj(sb, w - SEP/2);
	}

    y0 += fh;
    }

sp.update();

y = -(xScreenHeight - h) >> 1;

if (w > xScreenWidth)
    {
    scale = xScreenWidth;
    scale /= w;

    q.m_mesh.setScale(scale, scale, scale);

    w = (int) (w * scale);
    y += (int) (h - h * scale);
    }

q.setXyz(xScreenWidth - w >> 1, y, 2);

xFadeIn(q.m_mesh);

waitKey(0);

xFadeOut(q.m_mesh);
sp.del(q);
}

/** Wait for a key or a tap for up to ms milliseconds (0: very long).
Returns the key, '\t' on eject, '\f' on a tap, or 0 on timeout. */
private char waitKey(int ms)
{
Xevent e;
char ch;
boolean touch;

// Zero means a long wait of 1,000,000 ms.
if (ms == 0)
    ms = 1000000;

ch = 0;
touch = false;

// Each pass sleeps 100 ms. A size change, a stopped render or a failed wait also ends the loop,
// possibly with ch still 0.
while (ms > 0 && ch == 0 && !m_sizeChanged && xRender() && xWait(100))
    {
    do
	{
	e = Xevent.xEventGet();
	if (e == null)
	    break;

	// Keys 1 to 4 and drags are ignored; key 12 returns the tap only after a touch was seen.
	switch (e.m_key)
	    {
	    case 1:
	    case 2:
	    case 3:
	    case 4:
	    case 11:
		break;

	    case 7:
		touch = true;
		break;

	    case 9:
		ch = '\t';
		ejectDraw();
		break;

	    case 12:
		if (touch)
		    ch = '\f';
		break;

	    default:
		ch = (char) e.m_key;
	    }
	}
    while (true);

    // Time stands still while touched
    if (!touch)
	ms -= xTms;
    }

xWait(0);
return ch;
}

@Override
public void xPrefsSave()
{
	if (this.m_prefs == null) {
		this.m_prefs = new byte[SCOREPN];
	}
	byte[] prefs = this.m_prefs;
	// Byte 0 packs the same option bits that pload decodes; pin flags are written only during a
	// frame's later throws.
	prefs[0] = (byte)((this.xSoundOff ? 1 : 0) | (this.m_robot ? 2 : 0) | (this.xMusicOff ? 4 : 0));
	this.m_prefs[1] = (byte)this.m_frame;
	this.m_prefs[2] = (byte)this.m_throw;
	this.m_prefs[3] = (byte)this.m_op;
	this.m_prefs[4] = (byte)this.m_ballColor;
	this.m_prefs[5] = (byte)this.m_ballWeight;
	this.psavePins();
        xPrefsWrite("vegasbowling", prefs);
}

} // App
