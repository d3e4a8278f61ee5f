#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes, androidx.test's
# into target/test-classes) and compiles src/main/res with their resources through Debian's aapt:
# target/talrifen.ap_ for Robolectric and the R classes in target/generated-sources/r.
set -e
cd "$(dirname "$0")/.."
out=target
unpacked=$out/aar-unpacked
rm -rf "$unpacked" "$out/generated-sources/r"
mkdir -p "$unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$unpacked/$name
	unzip -qo "$aar" -d "$dir"
	dest=$out/classes
	case $name in monitor-*) dest=$out/test-classes ;; esac
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
	if [ -d "$dir/res" ]; then
		# aapt 10 reads <item type="id"> but not the newer <id name="x"/>
		find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
		res+=(-S "$dir/res")
	fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-F "$out/talrifen.ap_" -J "$out/generated-sources/r"
