#!/bin/sh
# Runs after `dependency:copy-dependencies -DincludeTypes=aar` copied every AAR to target/aar/.
# 1) unzips each AAR, and its classes.jar into target/classes (so javac and surefire see them);
# 2) patches the aapt2-only syntax in library res that aapt v1 rejects;
# 3) runs aapt v1: R.java for the app and every library package -> target/r,
#    compiled resources -> target/resources.ap_ (read by Robolectric via test_config.properties).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes r
res=""; pkgs=""
for f in aar/*.aar; do
  d="${f%.aar}"; mkdir -p "$d"; (cd "$d" && jar xf "../${f#aar/}")
  [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' aar/*/res/values*/*.xml
sed -i 's/"@id\//"@+id\//g' aar/*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "${pkgs#:}" -F resources.ap_
