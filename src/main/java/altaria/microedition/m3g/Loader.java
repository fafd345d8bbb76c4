/*
 * Reads a named resource and turns it into Object3D roots, or into a single Image2D when the first
 * byte marks an image. On the 3D path, each section of the stream is copied or inflated into the
 * static buffer m_ba and then walked one object at a time. Each loaded object takes the next slot
 * in m_objects, and later objects refer back to earlier ones by slot index through readObj, which
 * also marks that slot as referenced. Every small read helper advances the shared m_bi over m_ba
 * and assembles values little-endian, so they are only meaningful while load has a section in
 * m_ba. After the last section, the objects nothing referenced are returned, and any exception
 * makes load return null.
 */
package altaria.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

import x.X;

/**
 * <P>
 * 加载器。
 * 
 * <P>
 * 从资源中加载 Object3D 对象，或加载单个图像。
 * 
 * <P>
 * 一些数据 (如贴图) 可能被加载和被找到在另一个输入中。
 */

public class Loader
{
	/**
	 * Size of m_objects and m_oref. Slot 0 is never filled, so at most 199 objects fit; one more
	 * makes objectsAdd throw ArrayIndexOutOfBoundsException, which load catches and turns into a
	 * null result.
	 */
	static final int OMAX = 200;
	
	static final boolean TRACE = false;
	
	/**
	 * Loaded objects, indexed by the slot numbers that references in the data use; load allocates
	 * it for each 3D resource and sets it back to null when done.
	 */
	static Object3D[] m_objects;
	/**
	 * Next free slot in m_objects. load starts it at 1 because a reference of 0 means no object.
	 */
	static int m_oi;
	
	/**
	 * Runs parallel to m_objects: an entry becomes true once some object's data names that slot
	 * through readObj, and that keeps the object out of load's result.
	 */
	static boolean[] m_oref;
	
	/**
	 * Slot order must follow the order in which the data defines objects, because references are
	 * plain slot indices; each call fills slot m_oi and moves it on by one.
	 */
	private static void objectsAdd(Object3D o)
    {
        m_objects[m_oi++] = o;
    }
    
    /**
     * Index 0 returns null without marking anything. Any other index is marked referenced even if
     * its slot is still empty, in which case null comes back; an index at or above OMAX throws,
     * and the load ends with null.
     */
    private static Object3D getObject(int index)
    {
        Object3D o;
        if (index == 0)
            o = null;
        else
        {
            m_oref[index] = true;
            o = m_objects[index];
        }
        return o;
    }
    
    /**
     * Returns null when the resource cannot be opened, when its first byte is none of the three
     * recognized values, or when any exception occurs while parsing. Once opened, the stream is
     * closed in the finally block on every path.
     */
    public static Object3D[] load(String name) throws IOException
    {
        Object3D[] r;
        InputStream in = null;
        try
        {
            in = X.m_sys.xResOpen(name);
            if (in == null)
                r = null;
            else
            {
                // The first byte picks the path. For 0x89 or 0xff it is passed to loadImage, since
                // it has already been consumed from the stream and must be put back in front of
                // the rest.
                int b0 = in.read();
                if (b0 == 0x89 || b0 == 0xff)
                    r = loadImage(in, b0);
                else if (b0 == 0xab)
                {
                    int i;

                    // Fresh tables for each 3D load, so slot numbers and reference marks from an
                    // earlier load never mix with this one.
                    m_objects = new Object3D[OMAX];
                    m_oref = new boolean[OMAX];
                    m_oi = 1;

                    // The 11 bytes that follow the first one are read and discarded, so parsing
                    // starts at the first section.
                    for (i = 1; i < 12; i++)
                        in.read();
                    while (true)
                    {
                        // Each section opens with one byte for its compression scheme; end of
                        // stream at this point is the normal end of the resource.
                        int scheme = in.read();
                        if (scheme == -1)
                            break;
                        int totalSectionLength = readInt(in);
                        int uncompressedLength = readInt(in);
                        // The 13 bytes counted besides the data are the scheme byte, the two
                        // length ints and the trailing int read after the data, so
                        // totalSectionLength covers the whole section. Uncompressed data must fit
                        // in what is left: a total of 113 allows at most 100 data bytes.
                        if (totalSectionLength < 13 || uncompressedLength < 0
                                || (scheme == 0 && uncompressedLength > totalSectionLength - 13))
                            throw new IOException("Invalid section length.");
                        // Every object reader works on this buffer through m_bi, so it must hold
                        // the section's whole uncompressed data before any object is parsed.
                        m_ba = new byte[uncompressedLength];
                        m_bi = 0;

                        if (scheme == 0)
                        {
                            X.xReadFully(in, m_ba, 0, uncompressedLength);
                        }
                        else if (scheme == 1)
                        {
                            // For a compressed section, the data is everything except the 13 fixed
                            // bytes.
                            int compressedLength = totalSectionLength - 13;
                            byte[] compressedData = new byte[compressedLength];
                            X.xReadFully(in, compressedData, 0,
                                    compressedLength);
                            // end() in the finally block releases the Inflater's native memory
                            // even when inflate throws DataFormatException; the outer catch then
                            // turns that into a null result.
                            Inflater decompresser = new Inflater();
                            decompresser.setInput(compressedData, 0,
                                    compressedLength);
                            int resultLength;
                            try
                            {
                                resultLength = decompresser.inflate(m_ba);
                            }
                            finally
                            {
                                decompresser.end();
                            }
                            // A single inflate call must produce exactly the announced length; any
                            // other result fails the whole load.
                            if (resultLength != uncompressedLength)
                                throw new IOException(
                                        "Unable to decompress data.");
                        }
                        else
                            throw new IOException("Unknown compression scheme.");

                        // The 4 bytes after the section data are read past and not checked.
                        readInt(in);
                        
                        m_bi = 0;
                        // Objects are read back to back until the section's data is used up; each
                        // one starts with a type byte and a 4-byte length.
                        while (m_bi < uncompressedLength)
                        {
                            int end;
                            int ot;
                            int length;
                            ot = readByte();
                            // Each object carries its own length, so end marks where the next
                            // object begins whatever this case reads.
                            length = readInt();
                            // A length that reaches past the section puts end beyond
                            // uncompressedLength, so the loop stops after this object.
                            end = m_bi + length;
                            
                            switch (ot)
                            {
                                case 0:
                                {
                                    // Type 0 stores nothing but still uses a slot, so later slot
                                    // numbers keep their positions; the slot stays null and is
                                    // left out of the result.
                                    m_oi++;
                                    break;
                                }
                            
                                // Each case builds one object, reads the shared Object3D,
                                // Transformable or Node fields first through the matching helper,
                                // and then reads the type's own fields in the order they are
                                // stored.
                                case 1:
                                {
                                    AnimationController o = new AnimationController();
                                    loadObject3D(o);
                                    objectsAdd(o);
        
                                    o.m_speed = readFloat();
                                    o.m_weight = readFloat();
                                    o.m_activeIntervalStart = readInt();
                                    o.m_activeIntervalEnd = readInt();
                                    o.m_referenceSequenceTime = readFloat();
                                    o.m_referenceWorldTime = readInt();
                                    break;
                                }
                            
                                case 2:
                                {
                                    AnimationTrack o = new AnimationTrack();
                                    loadObject3D(o);
                                    objectsAdd(o);
        
                                    // A reference of 0 gives null, which the cast lets through; a
                                    // reference to an object of another type throws
                                    // ClassCastException, and load then returns null.
                                    o.m_keyframe = (KeyframeSequence)readObj();
                                    o.m_controller = (AnimationController)readObj();
                                    o.m_propertyId = readInt();
                                    break;
                                }
                            
                                case 3:
                                {
                                    Appearance o = new Appearance();
                                    loadObject3D(o);
        
                                    // The layer is one unsigned byte, from 0 to 255.
                                    o.setLayer(readByte());
        
                                    o.setCompositingMode((CompositingMode)readObj());
                                    o.setFog((Fog)readObj());
                                    o.setPolygonMode((PolygonMode)readObj());
                                    o.setMaterial((Material)readObj());
        
                                    // Texture references fill the units from index 0 upward, in
                                    // stored order.
                                    int nt = readInt();
                                    for (i = 0; i < nt; i++)
                                        o.setTexture(i, (Texture2D)readObj());
        
                                    objectsAdd(o);
                                    break;
                                }

                                case 4:
                                {
                                    Background o = new Background();
                                    loadObject3D(o);

                                    // The color is four bytes with alpha last; readRgba moves
                                    // alpha into the top byte.
                                    o.setColor(readRgba());
                                    o.setImage((Image2D)readObj());
                                    int modeX = readByte();
                                    int modeY = readByte();
                                    o.setImageMode(modeX, modeY);
                                    // The crop rectangle is stored as four ints: x, y, width,
                                    // height.
                                    int x = readInt();
                                    int y = readInt();
                                    int w = readInt();
                                    int h = readInt();
                                    o.setCrop(x, y, w, h);
                                    o.setDepthClearEnable(readBoolean());
                                    o.setColorClearEnable(readBoolean());

                                    objectsAdd(o);
                                    break;
                                }

                                case 5:
                                {
                                    Camera o = new Camera();
                                    loadNode(o);
        
                                    // The projection type byte decides what follows: 0x30 is
                                    // followed by a 16-float matrix and any other value by four
                                    // floats. Only values other than 0x31 pass those four floats
                                    // to setPerspective.
                                    int pt = readByte();
                                    if (pt == 0x30)
                                    {
                                    	Transform t = new Transform();
                                    	// Reading the matrix moves m_bi past its 64 bytes.
                                    	t.set(readMatrix());
                                    }
                                    else
                                    {
                                    	float[] p = new float[4];
                                        p[0] = readFloat(); // fov
                                        p[1] = readFloat(); // aspect ratio
                                        p[2] = readFloat(); // near
                                        p[3] = readFloat(); // far
                                        if (pt != 0x31)
                                        {
                                            o.setPerspective(p[0], p[1], p[2], p[3]);
                                        }
                                    }
        
                                    objectsAdd(o);
                                    break;
                                }
                            
                                case 6:
                                {
                                    CompositingMode o = new CompositingMode();
                                    loadObject3D(o);
        
                                    o.setDepthTestEnable(readBoolean());
                                    o.setDepthWriteEnable(readBoolean());
                                    o.setColorWriteEnable(readBoolean());
                                    o.setAlphaWriteEnable(readBoolean());
        
                                    // The stored blending mode is skipped; a fixed mode is used.
                                    readByte();
                                    o.setBlending(CompositingMode.REPLACE);
                                    // The threshold byte is mapped to the range 0 to 1; for
                                    // example, 128 gives about 0.502.
                                    o.setAlphaThreshold(readByte()/255f);
                                    o.setDepthOffsetFactor(readFloat());
                                    o.setDepthOffsetUnits(readFloat());
        
                                    objectsAdd(o);
                                    break;
                                }

                                case 8:
                                {
                                    PolygonMode o = new PolygonMode();
                                    loadObject3D(o);
        
                                    // Culling, shading and winding are one byte each, passed
                                    // straight to PolygonMode.
                                    o.setCulling(readByte());
                                    o.setShading(readByte());
                                    o.setWinding(readByte());
        
                                    o.setTwoSidedLightingEnable(readBoolean());
                                    o.setLocalCameraLightingEnable(readBoolean());
                                    o.setPerspectiveCorrectionEnable(readBoolean());
        
                                    objectsAdd(o);
                                    break;
                                }

                                case 9:
                                {
                                    Group o = new Group();
                                    // loadGroup reads the Node fields and then the child
                                    // references.
                                    loadGroup(o);
                                    objectsAdd(o);
                                    break;
                                }
                            
                                case 10:
                                {
                                    Image2D o = new Image2D();
                                    loadObject3D(o);
        
                                    // The format byte is passed unchanged to create.
                                    int fmt = readByte();

                                    boolean isMutable = readBoolean();
                                    int w = readInt();
                                    int h = readInt();

                                    // Only immutable images carry pixel data; a mutable image is
                                    // created empty with the stored format and size.
                                    if (!isMutable)
                                    {
                                        int sz = readCount(1);
                                        if (sz > 0)
                                        {
                                            // The palette is copied out so that m_bi moves past
                                            // it.
                                            byte[] palette = new byte[sz];
                                            readFully(palette);
                                        }

                                        // readCount(1) guarantees that sz bytes remain in m_ba
                                        // from m_bi, so create can take the pixels in place.
                                        sz = readCount(1);
                                        // create receives the section buffer, the pixel offset and
                                        // the byte count. m_bi is not moved past the pixels; the
                                        // jump to end after the switch skips them.
                                        o.create(fmt, w, h, m_ba, m_bi, sz);
                                    }
                                    else
                                    {
                                        o.create(fmt, w, h);
                                    }
        
                                    objectsAdd(o);
                                    break;
                                }
                            
                                case 11:
                                {
                                    TriangleStripArray o = new TriangleStripArray();
                                    loadObject3D(o);
        
                                    // Encodings 0, 1 and 2 describe an implicit run of indices,
                                    // stored as its first index in 4, 1 or 2 bytes. Encodings 128,
                                    // 129 and 130 store an explicit index list with elements of
                                    // those same sizes. Any other value reads no index data and
                                    // leaves firstIndex at 0.
                                    int encoding = readByte();
        
                                    int[] indices = null;
        
                                    int firstIndex = 0;
                                    if (encoding == 0)
                                        firstIndex = readInt();
                                    else if (encoding == 1)
                                        firstIndex = readByte();
                                    else if (encoding == 2)
                                        firstIndex = readShort();
        
                                    else if (encoding == 128)
                                    {
                                        // readCount gets the element size, so a count larger than
                                        // the bytes left throws before the array is allocated;
                                        // with 12 bytes left, readCount(4) accepts at most 3.
                                        int n = readCount(4);
                                        indices = new int[n];
                                        for (i = 0; i < n; i++)
                                            indices[i] = readInt();
                                    }
                                    else if (encoding == 129)
                                    {
                                        int n = readCount(1);
                                        indices = new int[n];
                                        for (i = 0; i < n; i++)
                                            indices[i] = readByte();
                                    }
                                    else if (encoding == 130)
                                    {
                                        int n = readCount(2);
                                        indices = new int[n];
                                        for (i = 0; i < n; i++)
                                            indices[i] = readShort();
                                    }
        
                                    // The strip lengths follow the index data in every encoding.
                                    int n = readCount(4);
                                    int[] stripLengths = new int[n];
                                    for (i = 0; i < n; i++)
                                        stripLengths[i] = readInt();
        
                                    if (indices == null)
                                    {
                                        // The cast keeps only the low 16 bits of firstIndex.
                                        o.create((short)firstIndex, null,
                                                stripLengths);
                                    }
                                    else
                                    {
                                        o.create((short)0, indices,
                                                stripLengths);
                                    }
        
                                    objectsAdd(o);
                                    break;
                                }
                            
                                case 12:
                                {
                                    Light o = new Light();
                                    loadNode(o);
        
                                    // Three floats, passed to setAttenuation in stored order.
                                    float c = readFloat();
                                    float l = readFloat();
                                    float q = readFloat();
                                    o.setAttenuation(c, l, q);
        
                                    // The light color is three bytes, with alpha forced to 0xff.
                                    o.setColor(readRgb());
                                    o.setMode(readByte());
                                    o.setIntensity(readFloat());
                                    o.setSpotAngle(readFloat());
                                    o.setSpotExponent(readFloat());
        
                                    objectsAdd(o);
                                    break;
                                }
                            
                                case 13:
                                {
                                    Material o = new Material();
                                    loadObject3D(o);
        
                                    // Only the diffuse color carries alpha in the data; the other
                                    // three colors are read as RGB with full alpha.
                                    o.setColor(Material.AMBIENT,  readRgb());
                                    o.setColor(Material.DIFFUSE,  readRgba());
                                    o.setColor(Material.EMISSIVE, readRgb());
                                    o.setColor(Material.SPECULAR, readRgb());
        
                                    o.setShininess(readFloat());
        
                                    // One boolean byte follows the shininess and is read past
                                    // without being stored.
                                    readBoolean();
        
                                    objectsAdd(o);
                                    break;
                                }

                                case 14:
                                {
                                    Mesh o = new Mesh();
                                    // Mesh and SkinnedMesh share loadMesh, which reads the Node
                                    // fields, the vertex buffer and the submeshes.
                                    loadMesh(o);
                                    objectsAdd(o);
                                    break;
                                }

                                case 16:
                                {
                                    SkinnedMesh o = new SkinnedMesh();
                                    loadMesh(o);
                                    objectsAdd(o);
        
                                    // The skeleton reference must resolve to a Group; a null
                                    // reference throws NullPointerException on the next call and
                                    // fails the load.
                                    o.m_skeleton = (Group)readObj();
                                    // render and skeletonize are called on the skeleton before any
                                    // bone entry is read.
                                    o.m_skeleton.render(
                                            o.m_skeleton.cat(null),
                                            1f);
                                    o.m_skeleton.skeletonize();
        
                                    // Each bone entry is a node reference followed by three ints:
                                    // first vertex, vertex count and weight. addTransform takes
                                    // the weight before the first vertex and the count.
                                    int n = readInt();
                                    for (i = 0; i < n; i++)
                                    {
                                        Node bone = (Node)readObj();
        
                                        int firstIndex = readInt();
                                        int vertexCount = readInt();
                                        int weight = readInt();
        
                                        o.addTransform(bone, weight, firstIndex, vertexCount);
                                    }
        
                                    break;
                                }

                                case 17:
                                {
                                    Texture2D o = new Texture2D();
                                    // Texture2D reads only the Transformable fields, with no Node
                                    // fields after them.
                                    loadTransformable(o);
        
                                    o.setImage((Image2D)readObj());
        
                                    o.setBlendColor(readRgb());
                                    o.setBlending(readByte());
        
                                    int ws = readByte();
                                    int wt = readByte();
                                    o.setWrapping(ws, wt);
        
                                    int levelFilter = readByte();
                                    int imageFilter = readByte();
                                    
                                    // A stored nearest image filter is replaced by linear; every
                                    // other value passes through unchanged.
                                    if( imageFilter == Texture2D.FILTER_NEAREST ){
                                    	imageFilter = Texture2D.FILTER_LINEAR;
                                    }
                                    
                                    o.setFiltering(levelFilter, imageFilter);
        
                                    objectsAdd(o);
                                    break;
                                }

                                case 19:
                                {
                                    // Keyframe sequences and vertex arrays add themselves to
                                    // m_objects inside their own helpers.
                                    loadKeyframe();
                                    break;
                                }
                            
                                case 20:
                                {
                                    loadVertexArray();
                                    break;
                                }

                                case 21:
                                {
                                    VertexBuffer o = new VertexBuffer();
                                    loadObject3D(o);
        
                                    // The default vertex color is read with alpha as its fourth
                                    // byte.
                                    o.setDefaultColor(readRgba());
        
                                    // Positions come as an array reference, a 3-float bias and a
                                    // float scale; setPositions receives the scale before the
                                    // bias.
                                    VertexArray va = (VertexArray)readObj();
                                    float[] b = new float[3];
                                    b[0] = readFloat();
                                    b[1] = readFloat();
                                    b[2] = readFloat();
                                    float s = readFloat();
                                    o.setPositions(va, s, b);
        
                                    o.setNormals((VertexArray)readObj());
        
                                    o.setColors((VertexArray)readObj());
        
                                    // Texture coordinate sets fill units from 0 upward, each with
                                    // its own bias and scale in the same layout as the positions.
                                    int n = readInt();
                                    for (i = 0; i < n; i++)
                                    {
                                        va = (VertexArray)readObj();
                                        b = new float[3];
                                        b[0] = readFloat();
                                        b[1] = readFloat();
                                        b[2] = readFloat();
                                        s = readFloat();
                                        o.setTexCoords(i, va, s, b);
                                    }
        
                                    objectsAdd(o);
                                    break;
                                }

                                case 22:
                                {
                                    World w = new World();
                                    // The World takes its slot before its group data is read;
                                    // loadGroup adds no objects, so the World's slot number does
                                    // not depend on this order.
                                    objectsAdd(w);
                                    loadGroup(w);
        
                                    // A missing or wrong-typed camera reference is replaced by a
                                    // new Camera, and the background below is handled the same
                                    // way, so the world is always given both.
                                    Object3D o = readObj();
                                    if (!(o instanceof Camera))
                                        o = new Camera();
                                    w.setActiveCamera((Camera)o);
        
                                    o = readObj();
                                    if (!(o instanceof Background))
                                        o = new Background();
                                    w.setBackground((Background)o);
        
                                    break;
                                }

                                case 255:
                                {
                                    // Type 255 names an external image resource; loadXref adds the
                                    // decoded image, or null, as the next slot.
                                    loadXref();
                                    break;
                                }
                            }// switch
                            
                            // Type numbers without a case, such as 7, 15 or 18, fall through the
                            // switch, and this jump skips their bytes whole.
                            m_bi = end;
                        }// while m_bi
                    }// while always

                    // The section buffer is dropped once all sections are parsed.
                    m_ba = null;

                    // Count all unreferenced objects.
                    int c = 0;
                    // Empty slots (type 0, or external images that failed) and referenced objects
                    // are not counted.
                    for (i = 1; i < m_oi; i++)
                    {
                        Object3D o = m_objects[i];
                        if (o != null && !m_oref[i])
                            c++;
                    }

                    r = new Object3D[c];

                    int j = 0;
                    // Filled from the highest slot down, so the newest root comes first. For
                    // example, with slots 1 to 4 filled and only slot 2 referenced, r is {slot 4,
                    // slot 3, slot 1}.
                    for (i = m_oi - 1; i != 0; i--)
                    {
                        Object3D o = m_objects[i];
                        if (o != null && !m_oref[i])
                            r[j++] = o;
                    }

                    // The slot table is released; its numbers mean nothing after this load.
                    m_objects = null;
                }
                else
                {
                    r = null;
                }
            }
        }
        catch (Exception e)
        {
            // Every exception, including failed casts, bounds errors, rejected counts and inflate
            // failures, becomes a null result instead of propagating; only close() in the finally
            // block can still throw IOException.
            r = null;
        }
        finally
        {
            if (in != null)
                in.close();
        }
        return r;
    }

    /**
     * Children are node references read after the Node fields; a zero reference is skipped, and an
     * object that is not a Node throws ClassCastException.
     */
    private static void loadGroup(Group o)
    {
        loadNode(o);

        int n = readInt();
        for (int i = 0; i < n; i++)
        {
            Object3D c = readObj();
            if (c != null)
                o.addChild((Node)c);
        }
    }

    /**
     * The count from in.available() is used as the number of bytes left, and the first byte,
     * already consumed, is put back at ba[0] so the decoder sees the data from its start. Returns
     * a one-element array holding the decoded Image2D.
     */
    public static Object3D[] loadImage(InputStream in, int b0) throws IOException
    {
        int n = in.available();

        byte[] ba = new byte[1+n];
        ba[0] = (byte)b0;
        X.xReadFully(in, ba, 1, n);

        Object3D[] objects = new Object3D[1];

        Image2D o = new Image2D();
        X.m_sys.xImageDecode(o, ba);
        objects[0] = o;


        return objects;
    }

    /**
     * Keyframes go into one flat float array, o.m_v: for each keyframe, its time followed by
     * componentCount values. With 3 keyframes of 2 components, n is 9 and the layout is t0 a0 b0
     * t1 a1 b1 t2 a2 b2.
     */
    private static void loadKeyframe()
    {
        KeyframeSequence o = new KeyframeSequence();
        loadObject3D(o);
        objectsAdd(o);

        o.m_interpolation = readByte();
        o.m_repeatMode = readByte();

        int encoding = readByte();

        o.m_duration = readInt();
        o.m_validRangeFirst = readInt();
        o.m_validRangeLast = readInt();

        int componentCount = readInt();
        o.m_componentCount = componentCount;

        int keyframeCount = readInt();
        o.m_keyframeCount = keyframeCount;

        // The product is computed in long so a large count cannot overflow int before the check.
        // Each stored float takes at least one byte of data, so asking for more floats than bytes
        // left is rejected.
        long total = (long)keyframeCount * ((long)componentCount + 1);
        if (keyframeCount < 0 || componentCount < 0
                || total > m_ba.length - m_bi)
            throw new IllegalArgumentException("Invalid keyframe count.");

        // float[keyframeCount * (componentCount + 1)]
        int n = (int)total;
        float[] fa = new float[n];
        o.m_v = fa;
        int fai = 0;

        // Encoding 0 stores each value as a raw float; an encoding other than 0, 1 or 2 reads no
        // keyframe data and leaves every entry 0.
        if (encoding == 0)
        {
            for (int i = 0; i < keyframeCount; i++)
            {
                int time = readInt();
                // Times are ints, stored as floats in the same array as the values.
                fa[fai++] = time;

                for (int j = 0; j < componentCount; j++)
                {
                    float vectorValue = readFloat();
                    fa[fai++] = vectorValue;
                }
            }
        }
        else if (encoding == 1 || encoding == 2)
        {
            // A bias and a scale per component, then each value quantized to 8 or 16 bits: value =
            // bias + scale * q / 255 (or / 65535). For example, bias 1, scale 2 and byte 255 give 3.
            float[] bias = new float[componentCount];
            float[] scale = new float[componentCount];
            for (int j = 0; j < componentCount; j++)
                bias[j] = readFloat();
            for (int j = 0; j < componentCount; j++)
                scale[j] = readFloat();

            for (int i = 0; i < keyframeCount; i++)
            {
                // Times stay raw 4-byte ints even in the quantized encodings.
                fa[fai++] = readInt();

                for (int j = 0; j < componentCount; j++)
                    fa[fai++] = bias[j] + scale[j] * (encoding == 1
                            ? readByte() / 255f : (readShort() & 0xffff) / 65535f);
            }
        }
    }

    /**
     * The submesh count is bounded with readCount(8) because each submesh is two 4-byte
     * references, index buffer then appearance; 16 bytes left allow at most 2.
     */
    private static void loadMesh(Mesh o)
    {
        loadNode(o);

        VertexBuffer vb = (VertexBuffer)readObj();

        int n = readCount(8);
        IndexBuffer[] ib = new IndexBuffer[n];
        Appearance[] a = new Appearance[n];
        for (int i = 0; i < n; i++)
        {
            ib[i] = (IndexBuffer)readObj();
            a [i] = (Appearance)readObj();
        }

        o.create(vb, ib, a);
    }

    private static void loadNode(Node o)
    {
        loadTransformable(o);

        o.setRenderingEnable(readBoolean());
        o.setPickingEnable(readBoolean());

        // The alpha byte maps to a factor from 0 to 1: 255 gives 1.0 and 0 gives 0.
        int alpha = readByte();
        o.setAlphaFactor(alpha/255f);

        o.setScope(readInt());

        // When this flag byte is 1, ten bytes follow: two single bytes and two ints.
        if (readBoolean())
        {
            // Alignment data is skipped.
            readByte();
            readByte();
            readInt();
            readInt();
        }
    }

    /**
     * Reads the fields every object starts with: a user ID, a list of animation track references,
     * and a list of entries that are read and then dropped.
     */
    private static void loadObject3D(Object3D o)
    {
    	int n = readInt();
        o.setUserID(n);

        int i;

        n = readInt();
        for (i = 0; i < n; i++)
            o.addAnimationTrack((AnimationTrack)readObj());

        // Each dropped entry is an int followed by a byte run, whose length readCount checks
        // against the bytes left.
        n = readInt();
        for (i = 0; i < n; i++)
        {
        	int c;
        	byte[] ba;
        	
            readInt();
            c = readCount(1);
            ba = new byte[c];
            readFully(ba);
        }
    }

    /**
     * Reads the Object3D fields, then two optional parts, each behind a boolean byte: translation,
     * scale and orientation as 3, 3 and 4 floats, and then a 16-float matrix.
     */
    private static void loadTransformable(Transformable o)
    {
        loadObject3D(o);

        if (readBoolean())
        {
            float tx = readFloat();
            float ty = readFloat();
            float tz = readFloat();
            // Values equal to identity (zero translation, unit scale, zero angle) are not applied,
            // which leaves the object's defaults in place.
            if (tx != 0 || ty != 0 || tz != 0)
                o.setTranslation(tx, ty, tz);

            float sx = readFloat();
            float sy = readFloat();
            float sz = readFloat();
            if (sx != 1 || sy != 1 || sz != 1)
                o.setScale(sx, sy, sz);

            float angle = readFloat();
            float ax = readFloat();
            float ay = readFloat();
            float az = readFloat();
            if (angle != 0)
                o.setOrientation(angle, ax, ay, az);
        }

        if (readBoolean())
        {
            Transform tr = new Transform();
            tr.set(readMatrix());
            // The matrix is stored directly in the m_tr field instead of going through a setter.
            o.m_tr = tr;
        }
    }

    /**
     * Reads the component type, component count, encoding and vertex count, creates the array,
     * then fills it with bytes when the type is 1 and with shorts otherwise. The vertex count is
     * an unsigned 16-bit value from 0 to 65535.
     */
    private static void loadVertexArray()
    {
        VertexArray o = new VertexArray();
        loadObject3D(o);

        int ct = readByte();
        int cc = readByte();
        int encoding = readByte();
        int vc = readShort() & 0xffff;

        o.create(vc, cc, ct);

        short[] va;
        byte[] ea;
        int a;

        if (ct == 1)
        {
            // The array holds cc * vc values, laid out vertex by vertex; readFully throws if fewer
            // bytes remain.
            ea = new byte[cc * vc];

            if (encoding == 0)
                readFully(ea);
            else
            {
                // Delta encoding adds each value to the same component of the previous vertex (the
                // first vertex to 0) and wraps it to a byte. For example, one-component deltas 10,
                // 5, 250 give 10, 15, 9, since 265 wraps to 9.
                for (int i = 0; i < vc * cc; i++)
                {
                    a = i < cc ? 0 : ea[i - cc];
                    a += readByte();
                    ea[i] = (byte)a;
                }
            }

            o.set(0, vc, ea);
        }
        else
        {
            int n = cc * vc;
            va = new short[n];
            if (encoding == 0)
            {
                for (int i = 0; i < n; i++)
                    va[i] = (short)readShort();
            }
            else
            {
                // Uses the same delta scheme as the byte path, wrapping at 16 bits: deltas 32767
                // and then 1 give 32767 and -32768.
                for (int i = 0; i < n; i++)
                {
                    a = i < cc ? 0 : va[i - cc];
                    a += readShort();
                    va[i] = (short)a;
                }
            }

            o.set(0, vc, va);
        }

        objectsAdd(o);
    }

    /**
     * Reads a zero-terminated resource name and decodes that resource as an Image2D.
     */
    private static void loadXref()
    {
        String resourceName = readUtf();
        Image2D o = null;
        
        InputStream in = X.m_sys.xResOpen(resourceName);
        if (in != null)
        {
            try
            {
                // The count from available() is used as the resource length.
                int n = in.available();
                byte[] ba;
                ba = new byte[n];
                X.xReadFully(in, ba, 0, n);
                in.close();
                o = new Image2D();
                X.m_sys.xImageDecode(o, ba);
            } catch (IOException e) {}
        }

        // The reference always takes a slot, so later indices stay right. The slot stays null
        // when the resource is missing or fails to read.
        objectsAdd(o);
    }

    /**
     * Only a byte of exactly 1 counts as true; 0, and values such as 2, are false.
     */
    private static boolean readBoolean()
    {
        return (readByte() == 1);
    }

    /**
     * Returns the byte as unsigned, from 0 to 255; reading past the end of m_ba throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int readByte()
    {
        return m_ba[m_bi++] & 0xff;
    }
    
    /**
     * Four little-endian bytes, taken as IEEE 754 float bits.
     */
    private static float readFloat()
    {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Reads a count and checks that count * elementSize bytes still remain, using division so the
     * product never overflows; with 10 bytes left and elementSize 4, the limit is 2.
     */
    private static int readCount(int elementSize)
    {
        int n = readInt();
        if (n < 0 || n > (m_ba.length - m_bi) / elementSize)
            throw new IllegalArgumentException("Invalid count.");
        return n;
    }
    
    /**
     * Copies ba.length bytes out of the buffer; arraycopy throws IndexOutOfBoundsException when
     * fewer remain, before m_bi moves.
     */
    private static void readFully(byte[] ba)
    {
        System.arraycopy(m_ba, m_bi, ba, 0, ba.length);
        m_bi += ba.length;
    }

    /**
     * Little-endian from the stream: the bytes 0x01 0x02 0x00 0x00 give 513. load uses it only for
     * the section header fields and the int after each section's data, none of which are in m_ba.
     */
    private static int readInt(InputStream in) throws IOException
    {
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();

        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    /**
     * Same little-endian order as the stream version, but taken from m_ba at m_bi, which moves on
     * by 4. Package-private, unlike the other helpers.
     */
    final static int readInt()
    {
        int b0 = m_ba[m_bi++] & 0xff;
        int b1 = m_ba[m_bi++] & 0xff;
        int b2 = m_ba[m_bi++] & 0xff;
        int b3 = m_ba[m_bi++] & 0xff;

        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    /**
     * Sixteen floats, in stored order.
     */
    private static float[] readMatrix()
    {
        float[] m = new float[16];
        for (int i = 0; i < 16; i++)
            m[i] = readFloat();
        return m;
    }

    /**
     * Every object reference in the data is a 4-byte slot index.
     */
    private static Object3D readObj()
    {
        return getObject(readInt());
    }

    /**
     * Three bytes R, G, B, with alpha fixed at 0xff: 0x11 0x22 0x33 gives 0xff112233.
     */
    private static int readRgb()
    {
        int i = m_bi;
        m_bi += 3;
        return 0xff000000
        		| (m_ba[i] & 0xff) << 16
        		| (m_ba[i + 1] & 0xff) << 8
        		| (m_ba[i + 2] & 0xff);
    }

    /**
     * Four bytes R, G, B, A, rearranged to ARGB: 0x11 0x22 0x33 0x44 gives 0x44112233. The alpha
     * byte needs no mask, because shifting left by 24 pushes its sign bits out of the int.
     */
    private static int readRgba()
    {
        int i = m_bi;
        m_bi += 4;
        return m_ba[i + 3] << 24
        		| (m_ba[i] & 0xff) << 16
        		| (m_ba[i + 1] & 0xff) << 8
        		| (m_ba[i + 2] & 0xff);
    }
    
    /**
	 * <P>数据缓存。
	 *
	 */
    static byte[] m_ba;
    
    /**
	 * <P>数据缓存索引。
	 *
	 */
    static int m_bi;
    
    /**
     * Little-endian 16-bit value, signed because the high byte is not masked: 0x34 0x12 gives
     * 0x1234, and 0xff 0xff gives -1. Callers mask with 0xffff where they need it unsigned.
     */
    private static int readShort()
    {
        int a;
        int b;
        int i;

        i = m_bi;
        a = m_ba[i++] & 0xff;
        b = m_ba[i++];
        m_bi = i;

        return b << 8 | a;
    }
    
    /**
     * Reads bytes up to a zero byte and turns each one into a single char from 0 to 255, so
     * multi-byte characters are not combined. The zero byte is consumed and not appended.
     */
    private static String readUtf()
    {
        StringBuffer s;

        s = new StringBuffer();

        while (true)
        {
            char ch;

            ch = (char)(m_ba[m_bi++] & 0xff);
            if (ch == 0)
                break;

            s.append(ch);
        }

        return s.toString();
    }

    private static void printExtent(VertexArray va, float s, float[] b)
    {
    }
    
}
