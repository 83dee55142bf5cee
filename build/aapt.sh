#!/bin/bash
# Unpacks the AAR dependencies given as arguments (Maven puts no AAR on a class path): their
# classes go to target/classes, and their resources are linked with the app's by Debian's aapt
# into target/r (R.java for each package) and target/app.ap_ (read by Robolectric).
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=()
pkgs=()
for aar in "$@"; do
	dir=target/aar/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
	done
	if [ -d "$dir/res" ]; then
		# aapt 1 against the API 29 framework reads neither form as the AARs write it.
		sed -i -e 's|<id name=|<item type="id" name=|g' \
			-e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
			"$dir"/res/values*/*.xml 2>/dev/null || true
		res+=(-S "$dir/res")
	fi
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/r -F target/app.ap_
