#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars, jetifies those built on android.support, links all
# resources with Debian's aapt2 (R classes and the resource APK that Robolectric loads) and puts the AARs'
# classes into target/classes (test-only AARs into target/test-classes).
# Usage: android.sh <target dir> <classpath of build/Jetify>
set -e
T=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
unpack() { # aar, dir
	rm -rf "$2"
	unzip -qo "$1" -d "$2"
	for j in "$2"/classes.jar "$2"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' module-info.class -d "$2/cls"; fi
	done
	mkdir -p "$2/cls"
}
for scope in main test; do
	out=$T/classes
	[ $scope = test ] && out=$T/test-classes
	for a in "$T"/aars/$scope/*.aar; do
		n=$(basename "$a" .aar)
		[ $scope = test ] && [ -e "$T/aars/main/$n.aar" ] && continue
		unpack "$a" "$X/$n"
		if grep -rqa 'android/support' "$X/$n/cls" && ! grep -rqa 'androidx/' "$X/$n/cls"; then
			java -cp "$2" Jetify "$a" "$X/$n-jetified.aar"
			unpack "$X/$n-jetified.aar" "$X/$n"
		fi
		cp -r "$X/$n/cls/." "$out"
	done
done
# resources: core first, appcompat and material late, the app last
libs=()
packages=()
for d in $(ls -d "$X"/*/ | awk '{p = 1} /\/core-[0-9]/{p = 0} /appcompat-resources/{p = 2} /appcompat-[0-9]/{p = 3} /material-/{p = 4} {print p, $0}' | sort -n | cut -d' ' -f2); do
	[ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
	aapt2 compile --dir "$d/res" -o "${d%/}.zip"
	libs+=(-R "${d%/}.zip")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir "$BASE/src/main/res" -o "$X/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest "$BASE/src/main/AndroidManifest.xml" --auto-add-overlay \
	"${libs[@]}" -R "$X/app.zip" -A "$BASE/src/main/assets" --java "$T/generated-sources/r" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.synolix.radios
PROPS
