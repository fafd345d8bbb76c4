/*
 * Adapts an Android SurfaceView to the Xsys platform interface. It turns key, touch and trackball
 * input into Xevent codes, wraps MediaPlayer for audio, reads and writes private files and raw
 * resources, decodes images into Bitmaps, and draws meshes with OpenGL ES 1.1 through EGL. A frame
 * is xRenderBegin, then any of xRenderClear, xRenderCamera and xRenderMesh, then xRenderEnd;
 * m_paint gates all of them, and surfaceDestroyed waits for it to clear. Buffers and textures are
 * tagged with m_glGen, which glStart bumps for each new context, so handles left from an older
 * context are regenerated on next use. Surface callbacks only clear the m_glInit and
 * m_glInitSurface flags; the EGL rebuild happens inside the next xRenderBegin.
 */
package altaria.microedition.m3g;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.media.Player;

import x.X;
import x.Xcanvas;
import x.Xevent;
import x.Xmesh;
import x.Xmidlet;
import x.Xsound;
import x.Xsys;

public class AppView extends SurfaceView implements Xsys, SurfaceHolder.Callback,
    MediaPlayer.OnCompletionListener
  {
  Activity m_activity;
  Xmidlet m_midlet;
  /**
   * m_glInit false forces a full EGL restart at the next xRenderBegin, while m_glInitSurface false
   * rebuilds only the window surface; m_focus and m_pause must allow drawing before a frame
   * starts.
   */
  boolean m_glInit,m_glInitSurface,m_focus,m_dragged,m_pause,m_tiltFailed;
  /**
   * Set by xRenderBegin and cleared only by xRenderEnd; volatile so the wait loop in
   * surfaceDestroyed sees the change made on another thread.
   */
  volatile boolean m_paint;
  SurfaceHolder m_surfaceHolder;
  EGL10 mEgl;
  EGLDisplay mEglDisplay;
  EGLConfig mEglConfig;
  EGLContext mEglContext;
  EGLSurface mEglSurface;
  GL10 m_gl;
  SoundPool m_audioPool;
  /**
   * m_glGen counts contexts made by glStart, starting from 0, so the first context is 1 and an
   * m_init of 0 always means the object was never uploaded to any context.
   */
  int m_width,m_height,m_glGen,m_dragx,m_dragy;
  float m_trackx,m_tracky;
  CompositingMode m_cmDefault;
  PolygonMode m_pmDefault;
  /**
   * The previous mesh's vertex buffer and appearance, compared by identity in xRenderMesh to skip
   * state setup; xRenderBegin clears m_lastVb each frame.
   */
  VertexBuffer m_lastVb;
  Appearance m_lastAp;
  /**
   * Only the first matching EGL config is requested and used.
   */
  private static final int NCONFIGS=1;
  static final boolean DEPTH=true;
  static final boolean FLOAT_NORMALS=false;

  /* Does the stack eliminate duplicate OpenGL calls ?
  */
  static final boolean SPOOL=false;

  /* Minimum point spacing for a drag.
  */
  static final int DRAGMIN=0;

  /**
   * Used when the view is built in code; it runs init at once.
   */
  public AppView(Context context,Xmidlet midlet)
    {
    super(context);
    m_activity=(Activity)context;
    init(midlet);
    }

  /**
   * Used for layout inflation; init is not called here, so surface callbacks, the default modes
   * and m_t stay unset until the caller runs init.
   */
  public AppView(Context context, AttributeSet attrs)
    {
    super(context,attrs);
    m_activity=(Activity)context;
    }

  /**
   * Makes this view the global X.m_sys, registers the surface callbacks, and creates the default
   * compositing and polygon modes used when an Appearance has none, plus the scratch Transform
   * used by xRenderMesh.
   */
  public void init(Xmidlet midlet)
    {
    m_midlet=midlet;
    x.X.m_sys=this;
    Xevent.init();
    setFocusable(true);
    SurfaceHolder sh=getHolder();
    sh.addCallback(this);
    sh.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    m_cmDefault=new CompositingMode();
    m_pmDefault=new PolygonMode();
    m_t=new Transform();
    }

  /* Destroy the OpenGL surface, context and display.
   */
  void glFinish()
    {
    if (mEglSurface!=null)
      {
      mEgl.eglMakeCurrent(mEglDisplay,EGL10.EGL_NO_SURFACE,
          EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
      mEgl.eglDestroySurface(mEglDisplay,mEglSurface);
      mEglSurface=null;
      }
    if (mEglContext!=null)
      {
      mEgl.eglDestroyContext(mEglDisplay,mEglContext);
      mEglContext=null;
      }
    if (mEglDisplay!=null)
      {
      mEgl.eglTerminate(mEglDisplay);
      mEglDisplay=null;
      }
    // Makes the next xRenderBegin call glStart again.
    m_glInit=false;
    }

  /* If some fatal error has occured to the OpenGL, restart it.
   */
  private void glErrCheck()
    {
    // Only the three errors meaning the surface or context is gone force a full restart; any other
    // EGL error is ignored.
    int e=mEgl.eglGetError();
    if (e==EGL10.EGL_SUCCESS)return;
    if (e==EGL10.EGL_BAD_CURRENT_SURFACE ||
        e==EGL11.EGL_CONTEXT_LOST ||
        e==EGL10.EGL_BAD_SURFACE)
      m_glInit=false;
    }

  /**
   * Zeroes the handle after deleting it, so a second call with the same array does nothing.
   */
  private void glFreeBuffer(int h[])
    {
    if (h!=null && h[0]!=0)
      {
      ((GL11)m_gl).glDeleteBuffers(1,h,0);
      h[0]=0;
      }
    }

  private void glFreeVa(VertexArray va)
    {
    // A handle from an older context died with it and may now name another buffer.
    if (va!=null && va.m_init==m_glGen)
      {
      glFreeBuffer((int[])va.m_impl);
      va.m_init=0;
      }
    }

  /**
   * Uploads the indices as 16-bit shorts and returns the buffer name, or 0 for a null buffer; a
   * new name is made only when the stored generation differs, while an m_update re-upload reuses
   * the name. The buffer is left bound as GL_ELEMENT_ARRAY_BUFFER.
   */
  private int glIb(IndexBuffer ib)
    {
    if (ib==null)return 0;
    int h[]=(int[])ib.m_impl;
    boolean gen=(ib.m_init!=m_glGen);
    if (gen || ib.m_update)
      {
      if (h==null)
        {
        h=new int[1];
        ib.m_impl=h;
        }
      GL11 gl=(GL11)m_gl;
      if (gen)
        gl.glGenBuffers(1,h,0);
      gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER,h[0]);
      // Size is in bytes, two per index: 300 indices give 600 bytes; only the first m_n entries
      // are sent.
      gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER,ib.m_n<<1,
          ShortBuffer.wrap(ib.m_short),GL11.GL_STATIC_DRAW);
      ib.m_init=m_glGen;
      ib.m_update=false;
      }
    return h[0];
    }

  /* Setup the OpenGL surface.
   */
  void glInitSurface()
    {
    if (mEglSurface!=null)
      {
      mEgl.eglMakeCurrent(mEglDisplay,EGL10.EGL_NO_SURFACE,
          EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
      mEgl.eglDestroySurface(mEglDisplay,mEglSurface);
      mEglSurface=null;
      }
    mEglSurface=mEgl.eglCreateWindowSurface(mEglDisplay,mEglConfig,m_surfaceHolder,null);
    mEgl.eglMakeCurrent(mEglDisplay,mEglSurface,mEglSurface,mEglContext);
    m_gl=(GL10)mEglContext.getGL();

    // A zero width means surfaceChanged has not reported a size yet, so the viewport keeps its
    // default.
    if (m_width!=0)
      m_gl.glViewport(0,0,m_width,m_height);

    m_gl.glDisable(GL10.GL_DITHER);
    m_gl.glHint(GL10.GL_FOG_HINT,GL10.GL_FASTEST);
    m_gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);

    m_gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    m_gl.glEnable(GL10.GL_LIGHTING);
    m_gl.glEnable(GL10.GL_LIGHT0);
    m_gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_AMBIENT,new float[]{1.0f,1.0f,1.0f,1.0f},0);
    m_gl.glMatrixMode(GL10.GL_MODELVIEW);
    m_gl.glLoadIdentity();
    // The light position is set right after loading identity, so it is given in eye space; w is 0,
    // which makes LIGHT0 a directional light.
    m_gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_POSITION,m_lightDir,0);
    // Keeps normals unit length when xRenderMesh applies a uniform glScalef to short vertices.
    m_gl.glEnable(GL10.GL_RESCALE_NORMAL);
    }

  float m_light[]=new float[4];
  final static float m_lightDir[]={ 0f,1f,1f,0f };

  /**
   * Creates a display and context asking for at least a 16-bit depth buffer; iv receives the EGL
   * major and minor version.
   */
  void glStart()
    {
    mEgl=(EGL10)EGLContext.getEGL();
    mEglDisplay=mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    int iv[]=new int[2];
    mEgl.eglInitialize(mEglDisplay,iv);
    int spec[] =
    {
        EGL10.EGL_DEPTH_SIZE, 16,
        EGL10.EGL_NONE
    };
    EGLConfig[] configs=new EGLConfig[NCONFIGS];
    int[] numConfig=new int[1];
    mEgl.eglChooseConfig(mEglDisplay,spec,configs,NCONFIGS,numConfig);
    mEglConfig=configs[0];
    mEglContext=mEgl.eglCreateContext(mEglDisplay,mEglConfig,EGL10.EGL_NO_CONTEXT,null);

    m_glInitSurface=false;
    // Invalidates every handle from earlier contexts, and clearing m_glInitSurface makes
    // xRenderBegin create a surface for the new context.
    m_glGen++;
    }

  final static int USAGE=GL11.GL_STATIC_DRAW;

  /**
   * Uploads the array unchanged, choosing floats (4 bytes each), shorts (2 bytes) or bytes in that
   * order; 90 floats become a 360-byte buffer. The byte path needs m_byte when the other two are
   * null.
   */
  private int glVa(VertexArray va)
    {
    if (va==null)return 0;
    int h[]=(int[])va.m_impl;
    boolean gen=(va.m_init!=m_glGen);
    if (gen || va.m_update)
      {
      if (h==null)
        {
        h=new int[1];
        va.m_impl=h;
        }
      GL11 gl=(GL11)m_gl;
      if (gen)
        gl.glGenBuffers(1,h,0);
      gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,h[0]);
      FloatBuffer fb=va.m_float;
      if (fb!=null)
        {
        // Rewinds the float buffer so the whole array up to its limit is sent.
        fb.position(0);
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,fb.limit()<<2,fb,USAGE);
        }
      else
        {
        ShortBuffer sb=va.m_sb;
        if (sb!=null)
          gl.glBufferData(GL11.GL_ARRAY_BUFFER,sb.limit()<<1,sb,USAGE);
        else
          {
          byte b[]=va.m_byte;
          gl.glBufferData(GL11.GL_ARRAY_BUFFER,b.length,ByteBuffer.wrap(b),USAGE);
          }
        }
      va.m_init=m_glGen;
      va.m_update=false;
      }
    return h[0];
    }

  /* Upload VertexArray converted to floats, scaled by scale.
   */
  private int glVaFloat(VertexArray va,float scale)
    {
    if (va==null)return 0;
    int h[]=(int[])va.m_impl;
    boolean gen=(va.m_init!=m_glGen);
    if (gen || va.m_update)
      {
      float fv[];
      if (h==null)
        {
        h=new int[1];
        va.m_impl=h;
        }
      GL11 gl=(GL11)m_gl;
      if (gen)
        gl.glGenBuffers(1,h,0);
      gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,h[0]);
      if (va.m_byte!=null)
        {
        byte b[]=va.m_byte;
        int n=b.length;
        fv=new float[n];
        float s=scale/127f;
        for (int i=0;i<n;++i)
          fv[i]=b[i]*s;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,n<<2,
            FloatBuffer.wrap(fv),USAGE);
        }
      else
        {
        short sa[]=va.m_short;
        int n=sa.length;
        fv=new float[n];
        float s=scale/32767f;
        for (int i=0;i<n;++i)
          fv[i]=sa[i]*s;
        gl.glBufferData(GL11.GL_ARRAY_BUFFER,n<<2,
            FloatBuffer.wrap(fv),USAGE);
        }
      va.m_init=m_glGen;
      va.m_update=false;
      }
    return h[0];
    }

  /**
   * Navigation keys map to fixed codes 1 to 6 and back to 8; any other key yields its Unicode
   * character, such as 97 for 'a', or 0 when it has none, which the key handlers report as
   * unhandled.
   */
  private int keyMap(int key,KeyEvent e)
    {
    switch (key)
      {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        return 1;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        return 2;
      case KeyEvent.KEYCODE_DPAD_UP:
        return 3;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        return 4;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        return 5;
      case KeyEvent.KEYCODE_MENU:
        return 6;
      case KeyEvent.KEYCODE_BACK:
        return 8;
      default:
        return (char)e.getUnicodeChar();
      }
    }

  /**
   * Walks the Xsound list from Xsound.m_sounds and reports endOfMedia to the first entry whose
   * Player wraps this MediaPlayer, stopping there.
   */
  public void onCompletion(MediaPlayer mplayer)
    {
    Xsound xs=Xsound.m_sounds;
    while (xs!=null)
      {
      Player p=xs.m_player;
      if (p!=null && p.m_object==mplayer)
        {
        xs.playerUpdate(p,"endOfMedia",null);
        return;
        }
      xs=xs.m_next;
      }
    }

  /**
   * Returning true consumes the key; unmapped keys return false so the system can handle them.
   */
  public boolean onKeyDown(int keyCode,KeyEvent msg)
    {
    keyCode=keyMap(keyCode,msg);
    if (keyCode==0)return false;
    Xevent.xEventAdd(keyCode,true,0,0,0,0);
    return true;
    }

  public boolean onKeyUp(int keyCode,KeyEvent msg)
    {
    keyCode=keyMap(keyCode,msg);
    if (keyCode==0)return false;
    Xevent.xEventAdd(keyCode,false,0,0,0,0);
    return true;
    }

  /**
   * Touch events use code 7 for down, 11 for move and 12 for up or cancel. Deltas are measured
   * from the previous event, not from the touch-down point, and dy is flipped so upward motion is
   * positive: moving from y=100 to y=90 gives dy=10.
   */
  public boolean onTouchEvent(MotionEvent ev)
    {
    int action=ev.getAction();
    int x=(int)ev.getX();
    int y=(int)ev.getY();
    switch (action)
      {
      case MotionEvent.ACTION_DOWN:
        m_dragged=false;
        m_dragx=x;
        m_dragy=y;
        Xevent.xEventAdd(7,true,x,y,0,0);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        Xevent.xEventAdd(12,true,x,y,0,0);
        break;
      case MotionEvent.ACTION_MOVE:
        int dx=x-m_dragx;
        int dy=m_dragy-y;
        Xevent.xEventAdd(11,true,x,y,dx,dy);
        m_dragx=x;
        m_dragy=y;
        m_dragged=true;
        break;
      }
    return true;
    }

  /**
   * A trackball press is sent as code 5, like the centre key; motion is scaled by 6 with y
   * negated, so getX of 0.5 gives 3.
   */
  public boolean onTrackballEvent(MotionEvent ev)
    {
    int x,y;
    int action=ev.getAction();
    switch (action)
      {
      case MotionEvent.ACTION_DOWN:
        Xevent.xEventAdd(5,true,0,0,0,0);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        Xevent.xEventAdd(5,false,0,0,0,0);
        break;
      case MotionEvent.ACTION_MOVE:
        x=(int)(ev.getX()*6);
        y=(int)(-ev.getY()*6);
        Xevent.xEventAdd(0,false,0,0,x,y);
        break;
      }
    return true;
    }

  public void onWindowFocusChanged(boolean hasWindowFocus)
    {
    super.onWindowFocusChanged(hasWindowFocus);
    // Rendering starts only while the window has focus.
    m_focus=hasWindowFocus;
    }

  public void pause(boolean on)
    {
    if (on)
      m_midlet.pauseApp();
    else
      m_midlet.startApp();
    }

  public void start()
    {
    m_midlet.startApp();
    }

  public void stop()
    {
    m_midlet.destroyApp(true);
    }

  /**
   * Passes the new size to the midlet's canvas and forces a surface rebuild on the next frame.
   */
  public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
    {
    m_width=width;
    m_height=height;
    Xcanvas c=m_midlet.m_canvas;
    c.m_width=width;
    c.m_height=height;
    c.sizeChanged(width,height);
    m_glInitSurface=false;
    // Small screens restart OpenGL completely.
    if (width>240 && height>240)
      ;
    else
      m_glInit=false;
    }

  public void surfaceCreated(SurfaceHolder holder)
    {
    m_glInit=false;
    m_surfaceHolder=holder;
    }

  /**
   * Polls every 10 ms until xRenderEnd clears m_paint, so the surface is not dropped in the middle
   * of a frame.
   */
  public void surfaceDestroyed(SurfaceHolder holder)
    {
    while (m_paint)
      SystemClock.sleep(10);
    m_surfaceHolder=null;
    m_glInit=false;
    }

  /**********************************/
  /* Xsys implementation.           */
  /**********************************/
  public Player xAudioCreate(String url)
    {
    try
      {
      Resources res=m_activity.getResources();
      int id=res.getIdentifier(url,"raw",m_activity.getPackageName());
      MediaPlayer player=MediaPlayer.create(m_activity,id);
      player.setOnCompletionListener(this);
      Player p=new Player();
      p.m_object=player;
      return p;
      }
    catch (Throwable e)
      {
      return null;
      }
    }

  public boolean xAudioIsPlaying(Player player)
    {
    MediaPlayer mp=(MediaPlayer)player.m_object;
    return mp.isPlaying();
    }

  public void xAudioStart(Player player)
    {
    MediaPlayer mp=(MediaPlayer)player.m_object;
    try
      {
      // Start failures are swallowed, leaving the player as it was.
      mp.start();
      }
    catch (Throwable e)
      {
      }
    }

  public void xAudioStop(Player player)
    {
    MediaPlayer mp=(MediaPlayer)player.m_object;
    mp.stop();
    }

  public void xAudioClose(Player player)
    {
    ((MediaPlayer)player.m_object).release();
    }

  /**
   * Releases the EGL objects before finishing the activity.
   */
  public void xExited()
    {
    glFinish();
    m_activity.finish();
    }

  /**
   * Reads into the caller's array with a single read call and returns true once it completes,
   * whatever byte count it reports; errors return false.
   */
  public boolean xFileRead(String url,byte data[])
    {
    try
      {
      InputStream fis=m_activity.openFileInput(url);
      fis.read(data,0,data.length);
      fis.close();
      return true;
      }
    catch (Throwable e)
      {
      return false;
      }
    }

  /**
   * The try-with-resources closes the stream on both the success path and the error path.
   */
  public boolean xFileWrite(String url,byte data[])
    {
    // MODE_PRIVATE replaces any existing private file.
    try (OutputStream fos=m_activity.openFileOutput(url,Context.MODE_PRIVATE))
      {
      fos.write(data,0,data.length);
      return true;
      }
    catch (Throwable e)
      {
      return false;
      }
    }

  /* Decode a PNG or JPEG and return data as either RGB8_565 or RGBA8888.
   */
  public void xImageDecode(Image2D image,byte data[])
    {
    Bitmap bm=BitmapFactory.decodeByteArray(data,0,data.length,null);
    int w=bm.getWidth();
    int h=bm.getHeight();
    if (bm.getConfig()==Bitmap.Config.ARGB_8888)
      {
      image.m_format=Image2D.RGBA;
      if (w>=1024 && (x.X.xScreenWidth<480 || x.X.xScreenHeight<480))
        {
        w>>=1;
        h>>=1;
        bm=Bitmap.createScaledBitmap(bm,w,h,true);
        }
      }
    else
      image.m_format=Image2D.RGB;
    image.m_width=w;
    image.m_height=h;
    image.m_impl=bm;
    }

  /* Decode an RGB or RGBA buffer to the image.
   */
  public void xImageRgba(Image2D image,byte d[],int off,int n,int w,int h)
    {
    Bitmap bm;
    int pixels[]=new int[w*h];
    n=off;

    if (image.m_format==Image2D.RGB)
      {
      for (int i=0;i<pixels.length;++i)
        {
        int r=d[n++]&0xFF;
        int g=d[n++]&0xFF;
        int b=d[n++]&0xFF;
        pixels[i]=(r<<16)|(g<<8)|b;
        }
      bm=Bitmap.createBitmap(pixels,w,h,Bitmap.Config.RGB_565);
      }
    else
      {
      for (int i=0;i<pixels.length;++i)
        {
        int r=d[n++]&0xFF;
        int g=d[n++]&0xFF;
        int b=d[n++]&0xFF;
        int a=d[n++]&0xFF;
        pixels[i]=(a<<24)|(r<<16)|(g<<8)|b;
        }
      bm=Bitmap.createBitmap(pixels,w,h,Bitmap.Config.ARGB_8888);
      image.m_format=Image2D.RGBA;
      }
    image.m_impl=bm;
    }

  /* Free all OpenGL resources for the mesh.
   */
  public void xMeshDelete(Xmesh mesh)
    {
    VertexBuffer vb=mesh.m_mesh.m_vb;
    if (vb==null)return;
    if (m_width<=240 || m_height<=240)
      return;
    glFreeVa(vb.m_verts);
    glFreeVa(vb.m_tcoords);
    glFreeVa(vb.m_colors);
    glFreeVa(vb.m_normals);
    IndexBuffer ib=mesh.m_mesh.m_ib;
    if (ib!=null && ib.m_init==m_glGen)
      {
      glFreeBuffer((int[])ib.m_impl);
      ib.m_init=0;
      }
    }

  /* Indicate rendering can commence.
   */
  public void xRenderBegin()
    {
    if (m_surfaceHolder==null)return;
    if (!m_focus)return;
    if (m_pause)return;
    m_paint=true;
    if (!m_glInit)
      {
      glFinish();
      m_glInit=true;
      glStart();
      }
    if (!m_glInitSurface)
      {
      glInitSurface();
      m_glInitSurface=true;
      }
    // Cleared each frame so the first mesh always runs the full state setup, even after a context
    // restart.
    m_lastVb=null;
    }

  /* Set camera projection mode.
   */
  public void xRenderCamera(Camera c)
    {
    if (m_paint==false)return;
    GL11 gl=(GL11)m_gl;
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    GLU.gluPerspective(gl,c.m_fovy,c.m_ratio,c.m_near,c.m_far);
    }

  /* Clear the surface to a color.
   */
  public void xRenderClear(Background bg)
    {
    if (m_paint==false)return;
    GL10 gl=m_gl;
    // Depth is always cleared; colour is cleared with opaque alpha only when the background
    // enables it.
    int flags=GL10.GL_DEPTH_BUFFER_BIT;
    if (bg.m_colorClearEnabled==true)
      {
      gl.glClearColor(bg.m_r,bg.m_g,bg.m_b,1f);
      flags|=GL10.GL_COLOR_BUFFER_BIT;
      }
    gl.glClear(flags);
    }

  /* Commit rendering of all geometry.
   */
  public void xRenderEnd()
    {
    // Swaps, then checks EGL errors, which may schedule a restart for the next frame.
    if (m_paint==false)return;
    mEgl.eglSwapBuffers(mEglDisplay,mEglSurface);
    glErrCheck();
    m_paint=false;
    }

  /* Render VertexBuffer, IndexBuffer, Appearance and Transform.
   */
  Transform m_t;

  public void xRenderMesh(VertexBuffer vb,IndexBuffer ib,Appearance appr,
      Transform t)
    {
    if (m_paint==false)return;
    GL11 gl=(GL11)m_gl;
    VertexArray va=vb.m_verts;

    // Same vertex buffer and appearance as the last mesh: only the transform and indices change.
    if (vb==m_lastVb && appr==m_lastAp)
      {
      t.get(m_t.m);
      m_t.transpose();
      gl.glLoadMatrixf(m_t.m,0);
      // Short vertices are mapped through the model matrix as bias plus scale times value: with
      // scale 0.01 and bias (1,0,0), an x of 100 becomes 2.0.
      if (va.m_float==null)
        {
        float b[]=vb.m_vbias;
        if (b!=null)
          gl.glTranslatef(b[0],b[1],b[2]);
        float s=vb.m_vscale;
        if (s!=1f)
          gl.glScalef(s,s,s);
        gl.glVertexPointer(3,GL10.GL_SHORT,0,0);
        }
      else
        gl.glVertexPointer(3,GL10.GL_FLOAT,0,0);
      gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER,glIb(ib));
      gl.glDrawElements(ib.m_triangles?GL10.GL_TRIANGLES:GL10.GL_TRIANGLE_STRIP,ib.m_n,
          GL10.GL_UNSIGNED_SHORT,0);
      return;
      }
    m_lastVb=vb;
    m_lastAp=appr;

    va=vb.m_verts;
    Texture2D tex=appr.m_texture;
    int hverts=glVa(va);
    // Texture coordinates are uploaded only when there is a texture, and normals only when there
    // are no vertex colours, so colours take precedence and turn lighting off.
    int htexs=(tex==null?0:glVa(vb.m_tcoords));
    int hcols=glVa(vb.m_colors);
    int hnorms=(hcols==0?glVa(vb.m_normals):0);
    int hindex=glIb(ib);

    if (tex!=null)
      {
      gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
      gl.glEnable(GL11.GL_TEXTURE_2D);
      gl.glActiveTexture(GL11.GL_TEXTURE0);
      int ht[]=(int[])tex.m_impl;
      // A new texture name is made only for a new context; m_update re-uploads into the existing
      // name.
      boolean gen=(tex.m_init!=m_glGen);
      if (gen || tex.m_update)
        {
        if (ht==null)
          {
          ht=new int[1];
          tex.m_impl=ht;
          }
        if (gen)
          gl.glGenTextures(1,ht,0);
        gl.glBindTexture(GL11.GL_TEXTURE_2D,ht[0]);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_S,
            tex.m_wrapS==Texture2D.WRAP_REPEAT?GL11.GL_REPEAT:GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_T,
            tex.m_wrapT==Texture2D.WRAP_REPEAT?GL11.GL_REPEAT:GL11.GL_CLAMP_TO_EDGE);
        Bitmap bm=(Bitmap)tex.m_image.m_impl;
        int filter=tex.m_imageFilter==Texture2D.FILTER_LINEAR?GL11.GL_LINEAR:GL11.GL_NEAREST;
        gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,filter);
        // Any level filter other than base level turns mipmapping on.
        boolean mipmap=(tex.m_levelFilter!=Texture2D.FILTER_BASE_LEVEL);
        // Mipmaps are generated by the hardware only on larger screens.
        boolean hdw=(x.X.xScreenWidth>320 && x.X.xScreenHeight>320);
        if (mipmap)
          {
          // The level filter picks the mipmap part, the image filter the texel part.
          filter=(tex.m_levelFilter==Texture2D.FILTER_NEAREST?
              (filter==GL11.GL_LINEAR?GL11.GL_LINEAR_MIPMAP_NEAREST:GL11.GL_NEAREST_MIPMAP_NEAREST):
              (filter==GL11.GL_LINEAR?GL11.GL_LINEAR_MIPMAP_LINEAR:GL11.GL_NEAREST_MIPMAP_LINEAR));
          if (hdw)
            gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_GENERATE_MIPMAP,GL11.GL_TRUE);
          }
        else
          {
          if (hdw)
            gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_GENERATE_MIPMAP,GL11.GL_FALSE);
          }
        gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,filter);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,bm,0);
        // Each level is a square scaled from the previous one, using the width for both sides; a
        // 256-wide image gets 8 levels, 128 down to 1. The level-1 check keeps the original bitmap
        // from being recycled, since Image2D still holds it.
        if (mipmap && !hdw)
          {
          int level=1;
          Bitmap bm1=bm;
          int w=(bm.getWidth()>>1);
          while (w>0)
            {
            Bitmap bm2=Bitmap.createScaledBitmap(bm1,w,w,true);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D,level,bm2,0);
            if (level!=1)bm1.recycle();
            bm1=bm2;
            w>>=1;
            ++level;
            }
          bm1.recycle();
          }
        tex.m_init=m_glGen;
        tex.m_update=false;
        }
      else
        gl.glBindTexture(GL11.GL_TEXTURE_2D,ht[0]);
      // Texture coordinates are translated by the bias and then scaled in s and t only; the matrix
      // mode stays GL_TEXTURE until the model view is selected below.
      gl.glMatrixMode(GL10.GL_TEXTURE);
      gl.glLoadIdentity();
      float b[]=vb.m_tbias;
      if (b!=null)
        gl.glTranslatef(b[0],b[1],b[2]);
      float s=vb.m_tscale;
      if (s!=1.0f)
        gl.glScalef(s,s,1.0f);
      gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,htexs);
      // Coordinates are read as shorts, m_numComponents per vertex.
      gl.glTexCoordPointer(vb.m_tcoords.m_numComponents,GL10.GL_SHORT,0,0);
      }
    else
      {
      gl.glDisable(GL11.GL_TEXTURE_2D);
      gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
      }

    CompositingMode cm=appr.m_cm;
    if (cm==null)
      cm=m_cmDefault;
    // A threshold of 0 turns the alpha test off; otherwise only fragments with alpha above it are
    // drawn.
    if (cm.alphaThreshold==0.0f)
      gl.glDisable(GL11.GL_ALPHA_TEST);
    else
      {
      gl.glEnable(GL11.GL_ALPHA_TEST);
      gl.glAlphaFunc(GL11.GL_GREATER,cm.alphaThreshold);
      }

    if (cm.depthTestEnabled)
      gl.glEnable(GL11.GL_DEPTH_TEST);
    else
      gl.glDisable(GL11.GL_DEPTH_TEST);

    if (cm.m_blending==CompositingMode.ALPHA)
      {
      gl.glEnable(GL11.GL_BLEND);
      gl.glBlendFunc(GL11.GL_SRC_ALPHA,GL11.GL_ONE_MINUS_SRC_ALPHA);
      }
    else if (cm.m_blending==CompositingMode.ALPHA_ADD)
      {
      gl.glEnable(GL11.GL_BLEND);
      // The source color, scaled by source alpha, is added to the destination.
      gl.glBlendFunc(GL11.GL_SRC_ALPHA,GL11.GL_ONE);
      }
    else
      gl.glDisable(GL11.GL_BLEND);

    Material m=appr.m_material;

    PolygonMode pm=appr.m_pm;
    if (pm==null)
      pm=m_pmDefault;
    if (pm.m_shading==PolygonMode.SHADE_SMOOTH)
      gl.glShadeModel(GL11.GL_SMOOTH);
    else
      gl.glShadeModel(GL11.GL_FLAT);
    // Only CULL_BACK culls; every other mode draws both faces.
    if (pm.m_culling==PolygonMode.CULL_BACK)
      {
      gl.glEnable(GL11.GL_CULL_FACE);
      gl.glCullFace(GL11.GL_BACK);
      if (pm.m_winding==PolygonMode.WINDING_CCW)
        gl.glFrontFace(GL11.GL_CCW);
      else
        gl.glFrontFace(GL11.GL_CW);
      }
    else
      gl.glDisable(GL11.GL_CULL_FACE);

    Fog f=appr.m_fog;    
    if (f==null)
      gl.glDisable(GL11.GL_FOG);
    else
      {
      gl.glEnable(GL11.GL_FOG);
      gl.glFogfv(GL11.GL_FOG_COLOR,f.m_color,0);
      gl.glFogf(GL11.GL_FOG_MODE,GL11.GL_LINEAR);
      gl.glFogf(GL11.GL_FOG_START,f.nearDistance);
      gl.glFogf(GL11.GL_FOG_END,f.farDistance);
      }

    // Lighting is on only when normals were uploaded, read as bytes or shorts. Without a Material,
    // the material state from an earlier mesh stays in effect.
    if (hnorms!=0)
      {
      gl.glEnable(GL11.GL_LIGHTING);
      gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
      gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,hnorms);
      gl.glNormalPointer(vb.m_normals.m_byte!=null?GL11.GL_BYTE:
          GL11.GL_SHORT,0,0);
      if (m!=null)
        {
        gl.glMaterialfv(GL11.GL_FRONT_AND_BACK,GL11.GL_AMBIENT,
            m.m_ambient,0);
        gl.glMaterialfv(GL11.GL_FRONT_AND_BACK,GL11.GL_DIFFUSE,
            m.m_diffuse,0);
        gl.glMaterialfv(GL11.GL_FRONT_AND_BACK,GL11.GL_SPECULAR,
            m.m_specular,0);
        gl.glMaterialf(GL11.GL_FRONT_AND_BACK,GL11.GL_SHININESS,
            128f);
        }
      }
    else
      {
      gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
      gl.glDisable(GL11.GL_LIGHTING);
      }

    // Vertex colours are four unsigned bytes per vertex; without them the buffer's single colour
    // is used.
    if (hcols!=0)
      {
      // Must enable or color array is ignored.
      gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
      gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,hcols);
      gl.glColorPointer(4,GL11.GL_UNSIGNED_BYTE,0,0);
      }
    else
      {
      gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
      gl.glColor4f(vb.m_r,vb.m_g,vb.m_b,vb.m_a);
      }

    gl.glMatrixMode(GL10.GL_MODELVIEW);
    t.get(m_t.m);
    m_t.transpose();
    gl.glLoadMatrixf(m_t.m,0);

    // The vertex buffer is bound last, so the cached path above can point at it with offset 0.
    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER,hverts);
    if (va.m_float==null)
      {
      float b[]=vb.m_vbias;
      if (b!=null)
        gl.glTranslatef(b[0],b[1],b[2]);
      float s=vb.m_vscale;
      if (s!=1f)
        gl.glScalef(s,s,s);
      gl.glVertexPointer(3,GL10.GL_SHORT,0,0);
      }
    else
      gl.glVertexPointer(3,GL10.GL_FLOAT,0,0);
    gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER,hindex);
    // Draws m_n indices as triangles or as one strip.
    gl.glDrawElements(ib.m_triangles?GL10.GL_TRIANGLES:GL10.GL_TRIANGLE_STRIP,ib.m_n,
        GL10.GL_UNSIGNED_SHORT,0);
    }

  /* Return an open stream to a resource.
   */
  public InputStream xResOpen(String name)
    {
    // A leading slash and everything from the first dot are removed, so "/level1.bin" looks up the
    // raw resource level1; null is returned when there is no match.
    InputStream in=null;

    if (name.charAt(0)=='/')
      name=name.substring(1);

    // Remove the extension and put all resources in the raw folder.
    int i=name.indexOf('.');
    String nameNoExt;
    if (i!=-1)
      nameNoExt=name.substring(0,i);
    else
      nameNoExt=name;

    Resources res=m_activity.getResources();
    int id=res.getIdentifier(nameNoExt,"raw",m_activity.getPackageName());
    if (id!=0)
      {
      in=res.openRawResource(id);
      return in;
      }

    return in;
    }

  /* Get the current time in milli seconds.
   */
  public long xTimeMs()
    {
    // Wall-clock time, so it can jump if the system clock is changed.
    return System.currentTimeMillis();
    }

  /* Enable tilt event generation.
   */
  public boolean xTiltEnable(boolean enable)
    {
    // Tilt events are never available; this always reports failure.
    return false;
    }

  /* Launch a URL (e.g. SMS/WEB etc).
   */
  public void xUrlShow(String url)
    {
    try
      {
      // Errors from the platform request are swallowed.
      m_midlet.platformRequest(url);
      }
    catch (Throwable e)
      {
      }
    }

  /* Ads are not supported; does nothing.
   */
  public void xAds(boolean show)
    {
    return;
    }

  /* Wait for a number of milliseconds.
   */
  public void xWait(int ms)
    {
    // SystemClock.sleep keeps waiting through thread interrupts.
    SystemClock.sleep(ms);
    }

  /**********************************/
  }
