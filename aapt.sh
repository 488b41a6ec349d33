#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: Maven puts no AAR on a class path, so this unpacks each
# AAR that dependency:copy-dependencies left in aars/, puts its classes into classes/, and links its
# resources with the app's through Debian's aapt (R sources in generated-sources/r, resources.ap_).
set -e
project=$1
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=() packages=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 rejects three things in these resources: <id name=...>, format= on android: attributes
# (they sit inside declare-styleable), and forward @id/ references in layouts.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
  -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
find aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$project/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J generated-sources/r -F resources.ap_
# The app keeps its hand-written R (src/main/java/com/fentedex/obd/R.java).
rm generated-sources/r/com/fentedex/obd/R.java
