/*
 * Models one message as three optional parts: the phone, the command's contents and the return
 * value, each null until set. Every part is a plain holder with one getter and setter per field,
 * and fastjson takes JSON keys from those accessor names, so renaming an accessor changes the wire
 * format. ContentsModel nests a project, an app id and a list of file entries; those three nested
 * types can also be written to a Parcel and rebuilt from it, each reading its fields back in the
 * order it wrote them.
 */
package io.dcloud.debug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.List;

/**
 * A message between the development tool and the phone, read and written by fastjson through its
 * getters and setters. The models carried in bundles are Parcelable.
 */
public class CMDModel {
	/**
	 * Null when the message carries no phone part; the accessors give the key mobile.
	 */
	private MobileModel mobile;
	private ContentsModel contents;
	private ReturnValueModel returnValue;

	public MobileModel getMobile() {
		return mobile;
	}

	public void setMobile(MobileModel mobile) {
		this.mobile = mobile;
	}

	public ContentsModel getContents() {
		return contents;
	}

	public void setContents(ContentsModel contents) {
		this.contents = contents;
	}

	public ReturnValueModel getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(ReturnValueModel returnValue) {
		this.returnValue = returnValue;
	}

	/** The phone that talks to the tool. */
	public static class MobileModel {
		private String name;
		private String clientID;
		private String platform;
		private String version;
		private String udid;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getClientID() {
			return clientID;
		}

		public void setClientID(String clientID) {
			this.clientID = clientID;
		}

		public String getPlatform() {
			return platform;
		}

		public void setPlatform(String platform) {
			this.platform = platform;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getUdid() {
			return udid;
		}

		public void setUdid(String udid) {
			this.udid = udid;
		}
	}

	/** The answer to a command: its code (101 to 107) and a message. */
	public static class ReturnValueModel {
		private int code;
		private String str;

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getStr() {
			return str;
		}

		public void setStr(String str) {
			this.str = str;
		}
	}

	/**
	 * One command's payload; which fields are filled depends on the command, and unset ones stay
	 * null.
	 */
	public static class ContentsModel {
		private String logStr;
		private ProjectModel project;
		/**
		 * Typed by the nested class app declared below, whose getter exposes the key app.
		 */
		private app app;
		private List<FileinfoModel> fileinfo;
		/**
		 * The key is refreashType, from its accessors; renaming them changes which key is read and
		 * written.
		 */
		private String refreashType;
		private String debugPath;

		public String getLogStr() {
			return logStr;
		}

		public void setLogStr(String logStr) {
			this.logStr = logStr;
		}

		public ProjectModel getProject() {
			return project;
		}

		public void setProject(ProjectModel project) {
			this.project = project;
		}

		public app getApp() {
			return app;
		}

		public void setApp(app app) {
			this.app = app;
		}

		public List<FileinfoModel> getFileinfo() {
			return fileinfo;
		}

		public void setFileinfo(List<FileinfoModel> fileinfo) {
			this.fileinfo = fileinfo;
		}

		public String getRefreashType() {
			return refreashType;
		}

		public void setRefreashType(String refreashType) {
			this.refreashType = refreashType;
		}

		public String getDebugPath() {
			return debugPath;
		}

		public void setDebugPath(String debugPath) {
			this.debugPath = debugPath;
		}

		/** The project's type: "5+", "Wap2App", "UniApp", or a quick app. */
		@JSONType(ignores = "stability")
		public static class ProjectModel implements Parcelable {
			private String type;

			/**
			 * The no-argument constructor lets fastjson build the object and fill it through
			 * setters; the Parcel constructor is for unparcelling only.
			 */
			public ProjectModel() {
			}

			/**
			 * Reads back the single string that writeToParcel wrote.
			 */
			protected ProjectModel(Parcel in) {
				type = in.readString();
			}

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			@Override
			public int describeContents() {
				// 0: no file descriptors are held, only strings.
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(type);
			}

			/**
			 * Android finds this public static CREATOR field to rebuild the object from a Parcel;
			 * newArray serves typed array creation.
			 */
			public static final Creator<ProjectModel> CREATOR = new Creator<ProjectModel>() {
				@Override
				public ProjectModel createFromParcel(Parcel in) {
					return new ProjectModel(in);
				}

				@Override
				public ProjectModel[] newArray(int size) {
					return new ProjectModel[size];
				}
			};
		}

		/**
		 * The annotation makes fastjson skip a property named stability when reading and writing
		 * this class.
		 */
		@JSONType(ignores = "stability")
		public static class app implements Parcelable {
			private String appID;

			public app() {
			}

			/**
			 * Mirrors writeToParcel: one string, the app id.
			 */
			protected app(Parcel in) {
				appID = in.readString();
			}

			public String getAppID() {
				return appID;
			}

			public void setAppID(String appID) {
				this.appID = appID;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(appID);
			}

			/**
			 * Rebuilds an app from a Parcel through the protected constructor.
			 */
			public static final Creator<app> CREATOR = new Creator<app>() {
				@Override
				public app createFromParcel(Parcel in) {
					return new app(in);
				}

				@Override
				public app[] newArray(int size) {
					return new app[size];
				}
			};
		}

		/**
		 * One file to write ("writeFile", fetched from sourcePath) or delete ("deleteFile"), at
		 * path/name in the app; or the app's full package.
		 */
		@JSONType(ignores = "stability")
		public static class FileinfoModel implements Parcelable {
			private String action;
			private String sourcePath;
			private String path;
			private String name;
			private boolean fullPackage;
			private boolean firstInstall;

			public FileinfoModel() {
			}

			/**
			 * Reads in exactly the order writeToParcel writes: four strings, then two bytes;
			 * changing the order on one side only would hand each value to the wrong field.
			 */
			protected FileinfoModel(Parcel in) {
				action = in.readString();
				sourcePath = in.readString();
				path = in.readString();
				name = in.readString();
				// Any nonzero byte reads as true, matching the 1 and 0 written for the booleans.
				fullPackage = in.readByte() != 0;
				firstInstall = in.readByte() != 0;
			}

			public String getAction() {
				return action;
			}

			public void setAction(String action) {
				this.action = action;
			}

			public String getSourcePath() {
				return sourcePath;
			}

			public void setSourcePath(String sourcePath) {
				this.sourcePath = sourcePath;
			}

			public String getPath() {
				return path;
			}

			public void setPath(String path) {
				this.path = path;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public boolean isFullPackage() {
				return fullPackage;
			}

			public void setFullPackage(boolean fullPackage) {
				this.fullPackage = fullPackage;
			}

			public boolean isFirstInstall() {
				return firstInstall;
			}

			public void setFirstInstall(boolean firstInstall) {
				this.firstInstall = firstInstall;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				// Adding a field means adding it here and in the Parcel constructor at the same
				// position.
				dest.writeString(action);
				dest.writeString(sourcePath);
				dest.writeString(path);
				dest.writeString(name);
				dest.writeByte((byte) (fullPackage ? 1 : 0));
				dest.writeByte((byte) (firstInstall ? 1 : 0));
			}

			/**
			 * Rebuilds a file entry through the Parcel constructor, so both stay in step with
			 * writeToParcel.
			 */
			public static final Creator<FileinfoModel> CREATOR = new Creator<FileinfoModel>() {
				@Override
				public FileinfoModel createFromParcel(Parcel in) {
					return new FileinfoModel(in);
				}

				@Override
				public FileinfoModel[] newArray(int size) {
					return new FileinfoModel[size];
				}
			};
		}
	}
}
