#!/usr/bin/env bash
# Called by the pom (antrun, generate-sources): unpacks the AARs, makes R and the resource
# package with Debian's aapt, builds the stand-in native library stoneClient with gcc, and makes
# the tests' version server its certificate for ver-cn.example.
set -euo pipefail

# Each AAR goes to $AAR_DIR/groupId.artifactId; its classes.jar is merged into $2.
unpack() {
  local into=$1; shift
  mkdir -p "$into" "$AAR_DIR"
  for aar in "$@"; do
    local name=${aar#"$LOCAL_REPO"/}
    name=$(dirname "$(dirname "$name")")
    local dir=$AAR_DIR/${name//\//.}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$into"; fi
    if [ -d "$dir/res" ]; then RES+=(-S "$dir/res"); fi
  done
}
RES=()
unpack "$CLASSES" $MAIN_AARS
unpack "$TEST_CLASSES" $TEST_AARS

mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -M "$SRC/AndroidManifest.xml" -S "$SRC/res" "${RES[@]}" -A "$SRC/assets" \
  -I "$FRAMEWORK_RES" -J "$R_DIR" -F "$RESOURCE_APK"

mkdir -p "$NATIVE_DIR"
gcc -shared -fPIC -O2 -I"$JAVA_INCLUDE" -I"$JAVA_INCLUDE/linux" \
  -o "$NATIVE_DIR/libstoneClient.so" "$STUBS/stoneClient.c"

rm -f "$TEST_KEYS"
keytool -genkeypair -keystore "$TEST_KEYS" -storetype PKCS12 -storepass stoneclient -alias ver \
  -keyalg EC -dname CN=ver-cn.example -ext SAN=dns:ver-cn.example -validity 3650
