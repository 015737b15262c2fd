#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with every AAR's, as the
# Android build would: target/app.apk for Robolectric, and R classes for the libraries' packages.
# Needs Debian's aapt (aapt2) and android-framework-res.
set -euo pipefail
out=target
rm -rf $out/aar-x $out/res $out/generated-sources/aapt
mkdir -p $out/aar-x $out/res $out/classes $out/generated-sources/aapt
packages=()
for aar in $out/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$out/aar-x/$name
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes
	if [ -d "$dir/res" ]; then
		# Debian's framework-res predates android:lStar.
		find "$dir/res" -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
		aapt2 compile --dir "$dir/res" -o $out/res/$name.zip
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
aapt2 compile --dir src/main/res -o $out/res/app.zip
# The committed R.java is the app's R: its ids are kept, and the R that aapt2 writes for the app is dropped.
awk '/static final class/ {type = $5} /public static int/ {split($4, kv, "="); sub(";", "", kv[2]); print "com.galrelio.trainer:" type "/" kv[1] " = " kv[2]}' \
	src/main/java/com/galrelio/trainer/R.java > $out/stable-ids.txt
libs=()
for zip in $out/res/*.zip; do [ "$zip" != $out/res/app.zip ] && libs+=(-R "$zip"); done
aapt2 link -o $out/app.apk -I /usr/share/android-framework-res/framework-res.apk \
	--manifest src/main/AndroidManifest.xml "${libs[@]}" -R $out/res/app.zip --auto-add-overlay \
	--stable-ids $out/stable-ids.txt --java $out/generated-sources/aapt \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $out/generated-sources/aapt/com/galrelio/trainer/R.java
