#!/usr/bin/env bash
# Starts the stand-ins and the web application on this machine:
#   video server stand-in  http://127.0.0.1:8090   (archive, Windows-login passwords)
#   APNS gateway stand-in  TLS 127.0.0.1:12195     (prints the push notifications)
#   web application        http://localhost:8080   (Jetty, mvn jetty:run)
#   core stand-in          TCP 22212, in the foreground: each line typed here is sent to the
#                          application as a react, e.g.
#   WEB2|1|OBJECT_STATE|obj_type<CAM>,obj_id<1>,image_state<0>,image_state_str<ARMED,RECORDING>
# Logs: target/stubs/*.log. Ctrl-D or Ctrl-C stops everything.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
LOGS=target/stubs
P12=$LOGS/apns.p12
TRUST=$LOGS/truststore
PASS=changeit

# The gateway stand-in's key pair; the same PKCS#12 is the messenger's client certificate.
if [ ! -f "$P12" ]; then
  keytool -genkeypair -alias apns -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$P12" -storepass $PASS -keypass $PASS
fi
# The JVM's own CAs (Maven still needs them) plus the stand-in's certificate.
if [ ! -f "$TRUST" ]; then
  JAVA_DIR=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  cp "$JAVA_DIR/lib/security/cacerts" "$TRUST"
  chmod u+w "$TRUST"
  keytool -exportcert -alias apns -keystore "$P12" -storepass $PASS -file $LOGS/apns.crt
  keytool -importcert -noprompt -alias apns-stub -file $LOGS/apns.crt -keystore "$TRUST" -storepass $PASS
fi

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/VideoServerStub.java 8090 > $LOGS/video.log 2>&1 &
java stubs/ApnsGatewayStub.java 12195 "$P12" $PASS > $LOGS/apns.log 2>&1 &

export AXXON_JAVA_ROOT=$PWD/stubs/metadata
export AXXON_JAVA_APNS_CERT=$PWD/$P12 AXXON_JAVA_APNS_PASSWORD=$PASS AXXON_JAVA_APNS_GATEWAY=127.0.0.1:12195
export MAVEN_OPTS="-Djavax.net.ssl.trustStore=$PWD/$TRUST -Djavax.net.ssl.trustStorePassword=$PASS"
mvn -B jetty:run > $LOGS/jetty.log 2>&1 &

echo "Starting; the application logs to $LOGS/jetty.log and listens on http://localhost:8080"
echo "Users: operator / secret, guard / winpass (Windows login, checked by the video server stand-in)"
java stubs/CoreStub.java 22212 stubs/core-setup.txt
