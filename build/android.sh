#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources, from the project folder):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path, makes R.java and the
# resources apk with Debian's aapt, points Robolectric at that apk, and copies android-all without android.os.Build*.
set -euo pipefail
repo=$1
t=$2
# unzip exits 11 when a jar has no META-INF to leave out
classes() { unzip -qo "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }

mkdir -p $t/aar $t/classes $t/test-aar-classes $t/generated-sources/r $t/test-classes/com/android/tools

for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  classes "$d/classes.jar" $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && classes "$j" $t/classes; done
done
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  d=$t/test-aar/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  classes "$d/classes.jar" $t/test-aar-classes
done

apk=$t/resources.ap_
if [ ! -f $apk ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $t/aars -newer $apk 2>/dev/null | head -1)" ]; then
  res=() pkgs=telvetor.mobicar2.library
  for d in $t/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  done
  assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf $t/r-new && mkdir -p $t/r-new
  aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r-new --auto-add-overlay \
    --extra-packages "$pkgs" -F $apk.new "${assets[@]}"
  mv $apk.new $apk
  (cd $t/r-new && find . -name R.java) | while read -r f; do
    mkdir -p "$(dirname "$t/generated-sources/r/$f")"
    cmp -s "$t/r-new/$f" "$t/generated-sources/r/$f" || cp "$t/r-new/$f" "$t/generated-sources/r/$f"
  done
fi
echo "android_resource_apk=$apk" > $t/test-classes/com/android/tools/test_config.properties

jar=$t/android-all-nobuild.jar
if [ ! -f $jar ]; then
  cp "$repo/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar" $jar.tmp
  zip -q -d $jar.tmp 'android/os/Build*.class'
  mv $jar.tmp $jar
fi
