/*
 * Turns a video-system BaseObject into a flat description of a camera or other object, ready for
 * JSON or XML. The constructor copies the id, name and region, and marks the object available only
 * when its state id is "connected". It derives the web view URL, stream host and stream port from
 * the host argument or from the configured video server. For Camera instances it also parses
 * coordinates and view geometry out of the additional-info text, while other objects keep the "0"
 * defaults. Jackson's NON_EMPTY setting drops null and empty properties when toString serialises
 * the object.
 */
package com.pelrafen.ApiBg.model;

import com.pelrafen.ApiBg.ApiBgEventsConfigurationLoader;
import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.BaseObject;
import com.pelrafen.itvclient.model.Camera;
import com.pelrafen.itvclient.model.VideoServer;

import java.net.InetAddress;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object information
 */
@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class ApiBgBaseObject {
    
    /**
     * Messages go to the ApiBgEventsConfigurationLoader logger category, not to one named after
     * this class.
     */
    protected static Logger log = LoggerFactory.getLogger(ApiBgEventsConfigurationLoader.class);
    
    /**
     * Object ID
     */
    private String cid;

    /**
     * Object name
     */
    private String name;

    /**
     * Object longitude
     */
    private String longitude = "0";

    /**
     * Object latitude
     */
    private String latitude = "0";

    /**
     * Object elevation
     */
    private String height;

    /**
     * Object description
     */
    private String descr;

    /**
     * Object type
     */
    private String type;

    /**
     * Camera model
     */
    private String model;

    /**
     * Camera angle
     */
    private String angle = "0";

    /**
     * Camera azimuth
     */
    private String azimuth = "0";

    /**
     * Camera radius
     */
    private String radius = "0";

    /**
     * Camera address
     */
    private String addr;

    /**
     * Camera IP V4
     */
    private String ipv4_addr;

    /**
     * Camera mac address
     */
    private String mac_addr;

    /**
     * Camera serial number
     */
    private String sn;

    /**
     * Camera URL
     */
    private String webviewurl;

    /**
     * Camera region id
     */
    private String region;

    /**
     * Video stream host
     */
    private String streamHost;

    /**
     * Video stream port
     */
    private String streamHttpPort;

    /**
     * Video stream name
     */
    private String streamName;

    /**
     * VideoSystemID
     */
    private String VideoSystemID;

    /**
     * VideoSystemName
     */
    private String VideoSystemName;

    /**
     * Camera availability
     */
    private boolean available;
    
    /**
     * When non-null, this value takes precedence over the video server address in GetMyIp; it is
     * not exposed through a getter.
     */
    private String host;

    public String getName() {
        return name;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getHeight() {
        return height;
    }

    public String getDescr() {
        return descr;
    }

    public String getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getAngle() {
        return angle;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getRadius() {
        return radius;
    }

    public String getAddr() {
        return addr;
    }

    public String getIpv4_addr() {
        return ipv4_addr;
    }

    public String getMac_addr() {
        return mac_addr;
    }

    public String getSn() {
        return sn;
    }

    public String getWebviewurl() {
        return webviewurl;
    }

    public String getRegion() {
        return region;
    }

    public String getStreamHost() {
        return streamHost;
    }

    public String getStreamHttpPort() {
        return streamHttpPort;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getVideoSystemID() {
        return VideoSystemID;
    }

    public String getVideoSystemName() {
        return VideoSystemName;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getCid() {
        return cid;
    }

    public ApiBgBaseObject(BaseObject objectClass, String host) {
        // host must be assigned before geturl and getstreamhost run, because both read it through
        // GetMyIp.
        this.host = host;
        cid = objectClass.getExtId();
        name = objectClass.getName();
        region = objectClass.getRegionId();
        webviewurl = geturl();
        // Any state id other than exactly "connected" leaves the object marked unavailable.
        available = objectClass.getState().getId().equals("connected");
        streamHost = getstreamhost();
        streamHttpPort = getport();
        if (objectClass instanceof Camera) {
            setCoords(((Camera) objectClass).getAdditionalInfo());
        }
    }

    /**
     * Expects text of the form "coords:lon:lat[:angle[:azimuth[:radius]]]", with the prefix
     * matched case-insensitively. For example, "COORDS:37.6:55.7:90" splits into four parts,
     * giving longitude 37.6, latitude 55.7 and angle 90, while azimuth and radius stay "0". With
     * fewer than three parts no field changes. Any exception, such as a null argument, is logged
     * and the defaults remain.
     */
    private void setCoords(String additionalInfo) {
        try {
            if (additionalInfo.toLowerCase().startsWith("coords")) {
                String[] parts = additionalInfo.split(":");
                if (parts.length >= 3) {
                    longitude = parts[1];
                    latitude = parts[2];
                }
                if (parts.length >= 4) {
                    angle = parts[3];
                }
                if (parts.length >= 5) {
                    azimuth = parts[4];
                }
                if (parts.length >= 6) {
                    radius = parts[5];
                }
            }
        } catch (Exception e) {
            log.error("Failed to set coords : "+additionalInfo);
        }
    }

    private String GetMyIp() {
        String _proxyTo = host;
        if (_proxyTo == null) {
            VideoServer videoServer = AppCore.getInstance().getConfiguration().getVideoserver();
            if (videoServer != null) {
                _proxyTo = videoServer.getIp();
            }
            // This machine's address only when no video server address is known
            if (_proxyTo == null) {
                try {
                    _proxyTo = InetAddress.getLocalHost().getHostAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return _proxyTo.split(":")[0];
    }

    private String geturl() {
        VideoServer videoServer = AppCore.getInstance().getConfiguration().getVideoserver();
        if (videoServer == null) {
            return null;
        }
        return new StringBuilder("http://").append(GetMyIp()).append(':').append(videoServer.getPort()).append("/").toString();
    }

    private String getstreamhost() {
        return GetMyIp();
    }

    /**
     * The port is read from the same video server as the URL, so URL and stream port agree.
     */
    private String getport() {
        VideoServer videoServer = AppCore.getInstance().getConfiguration().getVideoserver();
        if (videoServer == null) {
            return null;
        }
        return String.valueOf(videoServer.getPort());
    }

    /**
     * If Jackson cannot write the object, the stack trace is printed and Object's default text is
     * returned instead.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }
}
