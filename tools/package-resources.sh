#!/bin/sh
# Unpacks the AARs that Maven copied into target/aars, puts their classes into target/classes and
# packages the app's resources with theirs through aapt: R for the libraries goes to
# target/generated-sources/aapt, the resource table to target/resources.ap_.
# Arguments: the project folder and the framework-res.apk to link against. Runs inside target/.
set -e
basedir="$1"
framework="$2"
rm -rf aar generated-sources/aapt
mkdir -p aar classes generated-sources/aapt
for f in aars/*.aar; do
  name=$(basename "$f" .aar)
  mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../../$f")
  if [ -f "aar/$name/classes.jar" ]; then
    (cd classes && jar xf "../aar/$name/classes.jar")
  fi
done
# aapt v1 does not know the <id name="x"/> shorthand of newer AARs.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
resources="-S $basedir/src/main/res"
for lib in activity lifecycle-runtime lifecycle-viewmodel savedstate startup-runtime work-runtime; do
  for res in aar/$lib-[0-9]*/res; do
    [ -d "$res" ] && resources="$resources -S $res"
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" $resources \
  -I "$framework" \
  --extra-packages androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:androidx.work \
  -J generated-sources/aapt -F resources.ap_
# The app's own R classes are committed with their ids; only the libraries' are compiled from here.
rm -rf generated-sources/aapt/com
