#!/usr/bin/env bash
# What the Android Gradle plugin would do for this app, for a Maven build with no Android SDK: the
# sources with BuildConfig's settings, the AARs' classes, the resource table (Debian's aapt), the
# engine stand-in and the stand-in servers' TLS files. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${BUILD_DIR:-$PWD/target}
framework=/usr/share/android-framework-res/framework-res.apk

# Sources: BuildConfig.java as committed, with the four settings a build may change.
rm -rf "$out/generated-sources/app"
mkdir -p "$out/generated-sources"
cp -r src/main/java "$out/generated-sources/app"
config="$out/generated-sources/app/ru/minolia/app/BuildConfig.java"
set_field() {
  local value
  value=$(printf '%s' "$2" | sed 's/[\\&|]/\\&/g')
  sed -i -E "s|( $1 = )(\"[^\"]*\"\|true\|false);|\1$value;|" "$config"
}
set_field LIM_OTA_ORIGIN "\"${LIM_OTA_ORIGIN:-https://ota.example}\""
[ -n "${LIM_OTA_PUBLIC_KEY_SPKI_BASE64:-}" ] && set_field LIM_OTA_PUBLIC_KEY_SPKI_BASE64 "\"$LIM_OTA_PUBLIC_KEY_SPKI_BASE64\""
set_field LIM_TV_BUILD "${LIM_TV_BUILD:-false}"
set_field LIM_TV_LINK_ORIGIN "\"${LIM_TV_LINK_ORIGIN:-}\""

# AARs: classes.jar (and libs/*.jar) into the class output, so that the compilers and the tests see
# them; test-only AARs into the test output. Resources are kept for aapt.
unpack() {
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir="$out/aars/unpacked/$name"
  rm -rf "$dir" && mkdir -p "$dir" "$classes"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  return 0
}
for aar in "$out"/aars/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aars/all/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

# API 36's PackageManager (with its nested classes) for Kotlin's main compile alone: the pom deletes
# it right after that compile, so javac, the tests and Robolectric (SDK 35) never see it.
unzip -qo "$out/android-36/android-all-36.jar" 'android/content/pm/PackageManager.class' \
  'android/content/pm/PackageManager$*.class' -d "$out/classes"

# aapt v1 with the API 29 framework rejects newer attributes: they are dropped from the copies it reads.
res_args=()
packages=()
for aar in "$out"/aars/main/*.aar; do
  dir="$out/aars/unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e '/android:lStar/d' -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
manifest="$out/aapt/AndroidManifest.xml"
mkdir -p "$out/aapt"
sed -E -e 's/ android:(foregroundServiceType|dataExtractionRules|enableOnBackInvokedCallback)="[^"]*"//g' \
  src/main/AndroidManifest.xml > "$manifest"
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 29 --target-sdk-version 34 \
  --rename-manifest-package "$(sed -n -E 's/.*APPLICATION_ID = "([^"]+)".*/\1/p' "$config")" \
  -M "$manifest" -S src/main/res "${res_args[@]}" -I "$framework" \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/aapt/resources.ap_"
# The libraries read ColorStateListItem_android_lStar, whose attribute aapt can't hold.
find "$out/generated-sources/r" -name R.java -exec sed -i -E \
  's|^( *)public static int ColorStateListItem_lStar=(.*);|&\n\1public static int ColorStateListItem_android_lStar=\2;|' {} +
# The app's own R.java stays; aapt's table must give every one of its resources the same id.
generated="$out/generated-sources/r/ru/minolia/app/R.java"
ids() { perl -ne '$t = $1 if /class (\w+)/; my ($n, $v) = /int (\w+) *= *(0x[0-9a-f]+|\d+)/ or next;
  printf "%s.%s=%d\n", $t, $n, $v =~ /^0x/ ? hex($v) : $v' "$1" | sort; }
missing=$(comm -23 <(ids src/main/java/ru/minolia/app/R.java) <(ids "$generated"))
if [ -n "$missing" ]; then
  echo "R.java and the resource table differ:" >&2
  echo "$missing" >&2
  exit 1
fi
rm "$generated"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/aapt/resources.ap_
android_custom_package=ru.minolia.app
PROPS

# The engine stand-in (stubs/native), built for this machine.
if [ -f stubs/native/lim_platform.c ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$out/native"
  gcc -shared -fPIC -O2 -Wall -pthread -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/native/liblim_platform.so" stubs/native/lim_platform.c
fi

# One certificate for the stand-in servers' host names, and a trust store that holds it, shared by the
# phone and TV builds.
tls="$PWD/target/stubs"
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -keystore "$tls/stub-tls.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=minolia.test \
    -ext SAN=dns:lim.minolia.test,dns:ota.minolia.test >/dev/null 2>&1
  keytool -exportcert -keystore "$tls/stub-tls.p12" -storepass changeit -alias stub -file "$tls/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$tls/stub.crt" >/dev/null 2>&1
fi
