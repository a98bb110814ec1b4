#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path: this unpacks the AARs that
# maven-dependency-plugin copied to target/aars and puts their classes in target/classes (test-only
# ones in target/test-aar-classes, which surefire adds to the class path); then Debian's aapt makes
# the R classes and the resource APK that Robolectric reads.
set -eu
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar/main $t/aar/test $t/classes $t/test-aar-classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack() { # aar, unpack dir, classes dir
  local d=$2/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$3" -x 'META-INF/*'
  done
  return 0
}
# androidx first: the support library's copies of the classes that stand in both win
for a in $t/aars/main/androidx.*.aar $(ls $t/aars/main/*.aar | grep -v '/androidx\.'); do
  unpack "$a" $t/aar/main $t/classes
done
for a in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" $t/aar/test $t/test-aar-classes
done
# each library's resources once (some res trees are byte-identical), and its package for its R
res=(); pkgs=(); seen=" "
for d in $t/aar/main/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    h=$(cd "$d/res" && find . -type f -exec md5sum {} + | sort | md5sum | cut -c1-32)
    case "$seen" in *" $h "*) ;; *) seen="$seen$h "; res+=(-S "$d/res");; esac
  elif [ ! -s "$d/R.txt" ]; then continue; fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=snj.mobilerecharge
PROPS
