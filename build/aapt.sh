#!/bin/bash
# Puts the AARs that Maven copied to target/aar on the class path and links the app's resources
# with theirs, using Debian's aapt:
#   target/classes                  each AAR's classes.jar, unpacked
#   target/generated-sources/r-app  R for this app's packages (seen by Kotlin and javac)
#   target/generated-sources/r-lib  R for each AAR that has an R.txt (javac only)
#   target/resources.ap_            the linked resource table that Robolectric loads
set -e
t=target
app_pkgs="com.zenmeria.pmpmapsdk com.norvetro.indoor.map.flutter_plugin_indoor_map map.enterprise.keewee.com.locationmanager"  # the manifest package first, then every other package whose R the sources import
res=(); libs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && libs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf $t/generated-sources/r-app $t/generated-sources/r-lib; mkdir -p $t/r $t/generated-sources/r-app $t/generated-sources/r-lib
extra=$(echo $app_pkgs | cut -s -d' ' -f2- | tr ' ' ':')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${libs[*]}")${extra:+:$extra}"
for p in $app_pkgs; do d=${p//.//}; mkdir -p $t/generated-sources/r-app/$d; mv $t/r/$d/R.java $t/generated-sources/r-app/$d/; done
cp -r $t/r/. $t/generated-sources/r-lib/ && rm -rf $t/r
mkdir -p $t/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/classes/com/android/tools/test_config.properties
