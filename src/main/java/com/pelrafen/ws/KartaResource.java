/*
 * Serves maps and their layers as XML or JSON from the application configuration. It also renders
 * a layer's stored background image as PNG or JPEG, scaled by a zoom factor or fitted to a pixel
 * size. Each method looks the map up again through AppCore and finds the layer by a linear scan of
 * its layer list. The image is decoded, scaled and encoded only when the runtime streams the
 * response body, not when the method returns.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.map.Karta;
import com.pelrafen.itvclient.model.map.Layer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/kartas/")
public class KartaResource extends BaseResource {

    private Logger log = LoggerFactory.getLogger(KartaResource.class);

    /**
     * Return list of maps
     */
    @GET
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public List<Karta> getList() {
        return AppCore.getInstance().getConfiguration().getKartas();
    }

    /**
     * Return one map
     */
    @GET
    @Path("{kartaId}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Karta getOne(@PathParam("kartaId") String kartaId) {
        // Returns whatever getKarta yields for the id, with no 404 check here, unlike the layer
        // endpoints below.
        return AppCore.getInstance().getConfiguration().getKarta(kartaId);
    }

    @GET
    @Path("{kartaId}/layers/")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public List<Layer> getList(@PathParam("kartaId") String kartaId) {
        Karta karta = AppCore.getInstance().getConfiguration().getKarta(kartaId);
        // Unknown map id becomes 404 before the layer list is read.
        if (karta == null) throw new WebApplicationException(404);
        return karta.getLayers();
    }

    @GET
    @Path("{kartaId}/layers/{layerId}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Layer getOne(@PathParam("kartaId") String kartaId, @PathParam("layerId") String layerId) {
        Karta karta = AppCore.getInstance().getConfiguration().getKarta(kartaId);
        if (karta == null) throw new WebApplicationException(404);
        Layer layer = null;
        // Scans every layer without breaking out, so if two layers share an id the last one wins.
        for (Layer l : karta.getLayers()) if (l.getId().equals(layerId)) layer = l;
        if (layer == null) throw new WebApplicationException(404);
        return layer;
    }

    /**
     * Matches URLs like .../layers/L1/512.png or .../layers/L1/image.jpg; the optional zoom query
     * parameter takes precedence over a numeric size.
     */
    @GET
    @Path("{kartaId}/layers/{layerId}/{size}.{extension}")
    @Produces({"image/png", "image/jpeg"})
    public Response getMapImage(@PathParam("kartaId") final String kartaId,
                                       @PathParam("layerId") final String layerId,
                                       @PathParam("extension") final String extension,
                                       @QueryParam("zoom") final Double zoom,
                                       @PathParam("size") final String size) throws Exception {

        // The body is produced lazily inside write, so the 404 checks below run while the entity
        // is being streamed. The Content-Type passed to ok() is decided from the extension alone.
        return Response.ok(new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {

                long startTS = System.currentTimeMillis();

                // Only png and jpg are accepted; every other extension gives 404, including
                // "jpeg".
                if (!"png".equals(extension) && !"jpg".equals(extension))
                    throw new WebApplicationException(404);

                //Find the layer and check for existence
                Karta karta = AppCore.getInstance().getConfiguration().getKarta(kartaId);
                if (karta == null) throw new WebApplicationException(404);
                Layer layer = null;
                for (Layer l : karta.getLayers()) if (l.getId().equals(layerId)) layer = l;
                if (layer == null) throw new WebApplicationException(404);

                log.debug("IMAGE: got layer complete = " + (System.currentTimeMillis() - startTS));

                //Читаем исходное изображение
                BufferedImage srcImage = ImageIO.read(new ByteArrayInputStream(layer.getBackground()));

                //Размеры изображения
                double scale = layer.getZoom(zoom);
                // Without a zoom, a numeric size fits the image inside a square of that side while
                // keeping its aspect ratio. For example, a 2000x1000 source with size 500 gives
                // min(0.25, 0.5) = 0.25, i.e. 500x250. A non-numeric size other than "image" makes
                // parseDouble throw.
                if (zoom == null && !"image".equals(size)) {
                    double sz = Double.parseDouble(size);
                    scale = Math.min(sz / srcImage.getWidth(), sz / srcImage.getHeight());
                }
                // The cast truncates toward zero. A scale small enough to produce 0 makes the
                // BufferedImage constructor throw IllegalArgumentException.
                int width = (int) (srcImage.getWidth() * scale);
                int height = (int) (srcImage.getHeight() * scale);

                //Создаем буфер изображения
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                //Рисуем масштабированную картинку.
                Graphics2D g2d = image.createGraphics();
                try {
                    // Bicubic interpolation gives smoother results than the default when scaling.
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
                    g2d.drawRenderedImage(srcImage, at);
                } finally {
                    if (g2d != null) g2d.dispose();
                }
                g2d.dispose();

                log.debug("IMAGE: resize complete = " + (System.currentTimeMillis() - startTS));

                // ImageIO accepts "png" and "jpg" as format names, so the checked extension is
                // passed straight through.
                ImageIO.write(image, extension, output);

                log.debug("IMAGE: final = " + (System.currentTimeMillis() - startTS));
            }
        }, "jpg".equals(extension) ? "image/jpeg" : "image/png").build();
    }

}
