/*
 * Declares every host call the game makes through X.m_sys: audio players, file and resource
 * access, image data, mesh drawing, time, tilt, URLs, ads and waiting. It holds only signatures,
 * so each behaviour comes from the implementing host. The tests in this document replace X.m_sys
 * with a dynamic proxy that answers null, except that LoaderTest's proxy answers xResOpen("f")
 * with the scene file it built.
 */
package x;

import java.io.InputStream;

import javax.microedition.media.Player;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.IndexBuffer;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;

/**
 * What the game asks of its host: AppView implements it.
 */
public interface Xsys {
    Player xAudioCreate(String url);

    boolean xAudioIsPlaying(Player player);

    void xAudioStart(Player player);

    void xAudioStop(Player player);

    void xAudioClose(Player player);

    void xExited();

    boolean xFileRead(String url, byte[] data);

    boolean xFileWrite(String url, byte[] data);

    void xImageDecode(Image2D image, byte[] data);

    void xImageRgba(Image2D image, byte[] d, int off, int n, int w, int h);

    void xMeshDelete(Xmesh mesh);

    void xRenderBegin();

    void xRenderCamera(Camera c);

    void xRenderClear(Background bg);

    void xRenderEnd();

    void xRenderMesh(VertexBuffer vb, IndexBuffer ib, Appearance appr, Transform t);

    InputStream xResOpen(String name);

    long xTimeMs();

    boolean xTiltEnable(boolean enable);

    void xUrlShow(String url);

    void xAds(boolean show);

    void xWait(int ms);
}
